/*
 * Player projectile sprite, placed at the given coordinates with the bullet image.
 */
package SpaceInvaders.Objects;

import javafx.scene.image.Image;

public class Bullet extends Object {
    public Bullet(double x, double y){
        setImage(new Image(getClass().getResource("/Images/Bullet.png").toString()));

        setX(x);
        setY(y);
    }
}
