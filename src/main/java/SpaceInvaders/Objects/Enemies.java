/*
 * Lays out a grid of enemy sprites as one group that Level moves by translation, removes enemies
 * hit by player bullets, and tracks how far the survivors spread horizontally. Hit tests add the
 * group's translation to each enemy's local position. After removals, offset and width are
 * recomputed for Level's edge-bounce check.
 */
package SpaceInvaders.Objects;

import java.util.ArrayList;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public class Enemies extends Group {
    private int width;
    private int offset;

    public Enemies(int cols, int rows, int totalWidth){
        super();
        this.offset = 0;
        this.width = totalWidth;

        // Calculate the gap
        int gap = (Math.floorDiv(totalWidth, cols));

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++){
                Enemy enemy = new Enemy(x*gap, y*gap);
                this.getChildren().add(enemy);
            }
        }
    }

    public void catchFire(AnchorPane pane, ArrayList<Bullet> bullets){
        ArrayList<Bullet> bulletsToDelete = new ArrayList<>();
        ArrayList<Enemy>  enemiesToDelete = new ArrayList<>();

        // Iterate through each bullet
        for (Bullet bullet : bullets) {
            double bx = bullet.getX();
            double by = bullet.getY();

            // Iterate through enemies
            for (Node node : this.getChildren()) {
                Enemy enemy = (Enemy)node;
                double ex = enemy.getX() + this.getTranslateX();
                double ey = enemy.getY() + this.getTranslateY();

                // Hit box runs from 5 left to 35 right of the enemy's screen x, and 16 down from
                // its top; a bullet overlapping two enemies removes both.
                if (bx >= ex-5 && bx <= ex+35.0 && by >= ey && by <= ey+16){
                    enemiesToDelete.add(enemy);
                    bulletsToDelete.add(bullet);
                }

            }

        }

        // Delete hit enemies and the bullets that hit them
        this.getChildren().removeAll(enemiesToDelete);
        // Removal waits until the loops finish, since changing the lists while iterating them
        // would throw; bullets leave both the tracking list and the pane.
        bullets.removeAll(bulletsToDelete);
        pane.getChildren().removeAll(bulletsToDelete);

        // Calculate new offset
        // Iterate through enemies
        double gx = 0;
        double sx = Double.MAX_VALUE;
        for (Node node : this.getChildren()) {
            if (!(node instanceof Enemy))
                continue;

            // Track the greatest and the smallest x
            double ex = ((Enemy) node).getX();
            gx = ((ex > gx) ? ex : gx);
            sx = ((ex < sx) ? ex : sx);
        }
        // Both values are in group-local coordinates: offset is the leftmost surviving x, and
        // width is the rightmost x plus 30.
        this.offset = (int)sx;
        this.width = (int)gx + 30;
    }

    public double getOffset(){
        return this.offset;
    }

    public double getWidth(){
        return this.width;
    }
}
