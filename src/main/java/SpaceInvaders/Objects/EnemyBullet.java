/*
 * Enemy projectile sprite with its own image; the caller sets its position.
 */
package SpaceInvaders.Objects;

import javafx.scene.image.Image;

public class EnemyBullet extends Object {
    public EnemyBullet(){
        this.setImage(new Image(getClass().getResource("/Images/BulletE.png").toString()));
    }
}
