package SpaceInvaders.Objects;

import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

public class Player extends Ship {
    // Is moving in a direction?
    private boolean moving;

    // Direction
    private KeyCode direction;

    public Player(double x, double y){
        // direction is null until one is set; moving guards the switch, which would throw on a
        // null direction.
        moving = false; direction = null;

        // Create the image
        this.setImage(new Image(getClass().getResource("/Images/Player.png").toString()));

        this.setX(x);
        this.setY(y);
    }

    public void setDirection(KeyCode direction){
        this.direction = direction;
        moving = true;
    }

    public void move(AnchorPane pane){
        if (!moving)
            return;

        // Only LEFT and RIGHT change x; any other key leaves x as it is, but it is still clamped.
        switch (direction){
            case LEFT:
                this.setX(this.getX() - this.movement);
                break;
            case RIGHT:
                this.setX(this.getX() + this.movement);
                break;
        }

        double pw = pane.getWidth();
        double iw = this.getImage().getWidth();

        // Make sure its in bounds
        // 0 < x < (width-iw)
        if (this.getX() < 0)
            this.setX(0);

        // The clamp uses the sprite width so the whole image stays inside the pane: pane 800 and
        // sprite 40 give a maximum x of 760.
        if ((this.getX() + iw) > pw)
            this.setX(pw-iw);
    }

    public void clearDirection(){
        direction = null;
        moving = false;
    }
}
