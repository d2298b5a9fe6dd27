/*
 * Runs one round of the game inside a JavaFX scene. initialize spawns the player and the enemy
 * group and wires the keys. start then runs a per-frame loop that fires random enemy shots, moves
 * the player and the enemy group, advances bullets, resolves hits, and restarts on a win or a
 * loss. The player, the group and every bullet are children of the single AnchorPane looked up by
 * id.
 */
package SpaceInvaders.Scenes;

import SpaceInvaders.Objects.Bullet;
import SpaceInvaders.Objects.Enemies;
import SpaceInvaders.Objects.Enemy;
import SpaceInvaders.Objects.EnemyBullet;
import SpaceInvaders.Objects.Player;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

public class Level extends Scene {
    // Should I move other side?
    private boolean left = false, right = true;

    private Player player;
    private Enemies group;
    /**
     * Bullets are tracked here and as pane children, so every removal must update both.
     */
    private ArrayList<Bullet> bulletsPlayer  = new ArrayList<>();
    private ArrayList<EnemyBullet> bulletsEnemies = new ArrayList<>();

    // What is my anchor pane?
    private AnchorPane pane;

    // Frame number
    private int frame = 0;

    public Level(Parent root, double width, double height, Paint fill) {
        super(root, width, height, fill);

        // Get the pane
        this.pane = (AnchorPane)lookup("#pane");
    }
    
    public void initialize(){
        // Timer so you can only spawn a bullet every 250ms.
        AtomicBoolean shooting = new AtomicBoolean(true);
        // Shot gate: a press fires only while the flag is true and then clears it. A daemon timer
        // re-arms it every 250 ms, so the first shot is available at once.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, which is why the flag shared with the FX event thread
                // is an AtomicBoolean.
                shooting.set(true);

            }
        };
        timer.scheduleAtFixedRate(task, 250, 250);

        // Spawn the Player
        this.player = this.spawnPlayer();

        // Spawn the enemies
        this.spawnEnemies();

        // Start listening to keys
        this.setOnKeyPressed(event -> {
            // Arrow keys set a held direction; SPACE or UP shoots when the gate allows; other keys
            // are ignored.
            switch (event.getCode()){
                case LEFT:
                case RIGHT:
                    this.player.setDirection(event.getCode());
                    break;

                case SPACE:
                case UP:
                    if (shooting.get()) {
                        this.spawnBullet(player);
                        shooting.set(false);
                    }
                    break;
            }
        });

        // Stop moving when the arrow keys are released
        this.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case LEFT:
                case RIGHT:
                    // Releasing either arrow stops movement, even if the other arrow is still
                    // held.
                    this.player.clearDirection();
                    break;
            }
        });
    }

    public void start(){
        AnimationTimer timer = new AnimationTimer() {
            public void handle(long now) {
                ArrayList<Bullet> bulletsToDelete = new ArrayList<>();
                ArrayList<EnemyBullet> bulletsEToDelete = new ArrayList<>();

                // Per-frame order: enemy shots, movement, end checks, bullet advance and cleanup,
                // then player-bullet hits against the group.
                enemiesShoot();

                // Move player
                movePlayer();

                // Move Enemies
                moveEnemies();

                // Restart if no enemies left
                if (group.getChildren().isEmpty()){
                    restart();
                }

                // Lose if Enemies go past Y 600
                if (group.getTranslateY() > 600) {
                    restart();
                }

                // Detect if enemy bullets hit the Player
                for (EnemyBullet enemyBullet : bulletsEnemies) {
                    // Hit box is strictly within 38 pixels below the player's top, and from 5 left
                    // to 39 right of its x.
                    if (enemyBullet.getY() > player.getY() && enemyBullet.getY() < player.getY() + 38 && enemyBullet.getX() > player.getX() - 5 && enemyBullet.getX() < player.getX() + 39)
                        restart();
                }

                // Iterate through each bullet
                for (Bullet bullet : bulletsPlayer) {
                    // Move up
                    bullet.setY(bullet.getY() - 5);

                    // Delete if off screen
                    if (bullet.getY() <= -10){
                        // Player bullets rise 5 pixels a frame and are dropped once y reaches -10.
                        bulletsToDelete.add(bullet);
                    }
                }

                // Iterate through each enemy bullet
                for (EnemyBullet enemyBullet : bulletsEnemies) {
                    // Move Down
                    enemyBullet.setY(enemyBullet.getY() + 5);

                    // Delete if out of screen
                    if (enemyBullet.getY() > 610){
                        // Enemy bullets fall 5 pixels a frame and are dropped past y 610; these
                        // checks read Y only, not the transition's translation.
                        bulletsEToDelete.add(enemyBullet);
                    }
                }

                // Removal is deferred past the loops; each bullet goes from both its list and the
                // pane.
                bulletsPlayer.removeAll(bulletsToDelete);
                bulletsEnemies.removeAll(bulletsEToDelete);
                pane.getChildren().removeAll(bulletsToDelete);
                pane.getChildren().removeAll(bulletsEToDelete);

                // Runs after cleanup, so hit tests only see bullets still on screen.
                group.catchFire(pane, bulletsPlayer);

                frame++;
            }
        };
        timer.start();
    }

    /**
     * Restarts by launching a new JVM on the same jar with the current Java runtime, then exiting
     * this one. When not running from a jar, or when an exception is caught, it returns and the
     * frame loop carries on.
     */
    private void restart(){
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File currentJar;

        try {
            currentJar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());

            // Is .jar file?
            if(!currentJar.getName().endsWith(".jar"))
                return;

            // Build command
            ArrayList<String> command = new ArrayList<>();
            command.add(javaBin);
            command.add("-jar");
            command.add(currentJar.getPath());

            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
            // Reached only after the child process has started; a failed start throws IOException
            // and skips the exit.
            System.exit(0);

        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places a bullet 14.5 pixels right of and 10 above the object's position; only a Player's
     * bullet joins bulletsPlayer.
     */
    private void spawnBullet(SpaceInvaders.Objects.Object object){
        // Spawn slightly above the ship
        double offset = -10;
        // Center to the ship
        Bullet bullet = new Bullet(object.getX() + 14.5, object.getY() + offset);
        this.pane.getChildren().add(bullet);

        // Who spawned this?
        if (object instanceof Player){
            this.bulletsPlayer.add(bullet);
        }
    }

    private void movePlayer(){
        this.player.move(this.pane);
    }

    /**
     * Slides the group 1 pixel per frame. When the survivors come within 10 pixels of either pane
     * edge, it reverses direction and drops the group 10 pixels.
     */
    private void moveEnemies(){
        // Calculate the movement
        int enemyMovement = 1;
        if (right)
            this.group.setTranslateX(this.group.getTranslateX() + enemyMovement);

        else // Go left
            this.group.setTranslateX(this.group.getTranslateX() - enemyMovement);

        // Get the visible bounds of the slate
        double x = group.getTranslateX() + group.getOffset();
        double w = group.getWidth()-group.getOffset();

        // Detect bounces
        if (x < 10 || x + w > this.pane.getWidth()-10){
            right = !right;
            left  = !left;

            group.setTranslateY(group.getTranslateY() + 10);
        }
    }

    /**
     * Each living enemy fires with a 1 in 1001 chance per frame, since nextInt(1001) yields 0 to
     * 1000; the shot starts 10 pixels right of the enemy's screen position.
     */
    private void enemiesShoot(){
        Random random = new Random();
        int max = 1000, min = 0;

        // Iterate through enemies
        for (Node node : this.group.getChildren()) {
            Enemy enemy = (Enemy)node;
            double ex, ey;
            ex = enemy.getX()+this.group.getTranslateX();
            ey = enemy.getY()+this.group.getTranslateY();

            // Spawn bullets at a certain random chance
            int rand = (random.nextInt(max - min + 1) + min);
            if (rand == 0){
                EnemyBullet bulletE = new EnemyBullet();
                this.pane.getChildren().add(bulletE);

                bulletE.setX(ex + 10);
                bulletE.setY(ey);
                this.bulletsEnemies.add(bulletE);

                int from = (int)enemy.getTranslateY();
                // Starts from the enemy's own translateY, not the group's.
                executeTransition(from, 600+from,bulletE);
            }
        }
    }

    /**
     * Animates translateY from from to from plus 600 over 1,000,000 ms, adding to the per-frame Y
     * moves.
     */
    private void executeTransition(int from, int to, EnemyBullet bulletE){
        TranslateTransition tt = new TranslateTransition(Duration.millis(1000000));
        tt.setNode(bulletE);
        tt.setFromY(from);
        tt.setToY(to);
        tt.play();
    }

    /**
     * Builds a 16 by 5 grid over 80% of the pane width. For an 800 pane that is 640 wide with a
     * 40-pixel gap, centered at translateX 80.
     */
    private void spawnEnemies(){
        this.group = new Enemies(16, 5, (int)Math.floor(this.pane.getWidth()*0.80));

        // Put the slate In the middle
        this.group.setTranslateX((this.pane.getWidth() - this.group.getWidth()) * 0.50);

        // Put the slate near the top
        this.group.setTranslateY(30);

        // Add the group to the AnchorPane
        this.pane.getChildren().add(this.group);
    }

    /**
     * Fixed start at (400, 550); the player is added to the pane before being returned for key
     * handling.
     */
    private Player spawnPlayer(){
        Player player = new Player(400, 550);

        // Add the Player to the AnchorPane
        this.pane.getChildren().add(player);

        return player;
    }
}
