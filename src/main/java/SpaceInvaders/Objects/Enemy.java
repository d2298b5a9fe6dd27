/*
 * Enemy ship sprite; each instance loads the enemy image and sits at the given coordinates.
 */
package SpaceInvaders.Objects;

import javafx.scene.image.Image;

public class Enemy extends Ship {
    private Image image = new Image(getClass().getResource("/Images/Enemy.png").toString());

    public Enemy(double x, double y){
        this.setImage(image);

        this.setX(x);
        this.setY(y);
    }
}
