/*
 * Tests that drive the game through Main.start on a real JavaFX stage, then check the player and
 * enemy rules directly. The JUnit thread never touches scene nodes itself: fx queues each action
 * on the FX thread and waits for its result. waitFor polls a condition there until the game loop's
 * frames make it true. The stage field links start to closeStage, so each window opened is closed
 * after its test. The last two tests build Player and Enemies on their own, with no stage, and
 * call their methods one step at a time.
 */
package SpaceInvaders;

import SpaceInvaders.Objects.Bullet;
import SpaceInvaders.Objects.Enemies;
import SpaceInvaders.Objects.Enemy;
import SpaceInvaders.Objects.EnemyBullet;
import SpaceInvaders.Objects.Player;
import SpaceInvaders.Scenes.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One test for each job of the game, run through Main.start on a real stage, then the rules the
 * jobs rest on.
 */
class GameTest {
    /**
     * Set only by start; it stays null in tests that never open a window, and closeStage checks
     * for that.
     */
    private Stage stage;

    @BeforeAll
    static void startToolkit() {
        // With implicit exit on, closing the last window would shut the FX runtime down, and later
        // tests in the same JVM could no longer open stages.
        Platform.setImplicitExit(false);
        // Platform.startup may succeed only once per JVM, so it sits in a once-per-class static
        // hook.
        Platform.startup(() -> {});
    }

    @AfterEach
    void closeStage() throws Exception {
        if (stage != null)
            fx(() -> { stage.close(); return null; });
    }

    // Must run on the FX thread
    private Level start() throws Exception {
        // A Stage can only be built on the FX application thread, which is why callers wrap start
        // in fx. The cast fails with ClassCastException if Main sets any scene other than a Level.
        stage = new Stage();
        new Main().start(stage);
        return (Level) stage.getScene();
    }

    /**
     * Blocks the calling thread for at most 10 s. An assertion failing inside the task comes back
     * from get as an ExecutionException, so it still fails the test. Calling fx from the FX thread
     * would make that thread wait on its own queued task until the timeout.
     */
    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Each poll reads node state on the FX thread, between frames, never halfway through a game
     * update. The loop fails with "timed out" once 30 s pass.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * An AnimationTimer's handle runs once per pulse, so the latch reaches zero after count frames
     * have run.
     */
    private static void waitFrames(int count) throws Exception {
        CountDownLatch frames = new CountDownLatch(count);
        AnimationTimer timer = new AnimationTimer() {
            public void handle(long now) {
                frames.countDown();
            }
        };
        fx(() -> { timer.start(); return null; });
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        fx(() -> { timer.stop(); return null; });
    }

    /**
     * Looks only at the root's direct children; an Enemy sits inside the Enemies group and has to
     * be reached through that group.
     */
    private static <T> List<T> nodes(Level level, Class<T> type) {
        return level.getRoot().getChildrenUnmodifiable().stream()
                .filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Fired at the Level scene itself, so handlers set on the scene receive it. It returns Void so
     * a call can be the last statement of an fx lambda.
     */
    private static Void key(Level level, EventType<KeyEvent> type, KeyCode code) {
        Event.fireEvent(level, new KeyEvent(type, "", "", code, false, false, false, false));
        return null;
    }

    @Test
    void startOpensTheWindowAndRunsTheFrameLoop() throws Exception {
        Enemies group = fx(() -> {
            Level level = start();
            assertTrue(stage.isShowing());
            assertEquals("Space Invaders", stage.getTitle());
            assertFalse(stage.isResizable());
            assertTrue(stage.getIcons().get(0).getUrl().endsWith("/Images/Logo.png"));
            assertEquals(800, level.getWidth());
            assertEquals(600, level.getHeight());
            assertEquals(Color.BLACK, level.getFill());

            Player player = nodes(level, Player.class).get(0);
            assertEquals(new Point2D(400, 550), new Point2D(player.getX(), player.getY()));
            Enemies enemies = nodes(level, Enemies.class).get(0);
            assertEquals(80, enemies.getChildren().size());
            Enemy last = (Enemy) enemies.getChildren().get(79);
            assertEquals(new Point2D(600, 160), new Point2D(last.getX(), last.getY()));
            // The block is 16 by 5 at 40 px spacing: enemy 79 is column 15, row 4, which puts it
            // at 15·40 = 600 and 4·40 = 160.
            assertEquals(new Point2D(80, 30), new Point2D(enemies.getTranslateX(), enemies.getTranslateY()));
            return enemies;
        });
        // A change in translateX shows that frames now run on their own.
        waitFor(() -> group.getTranslateX() != 80);
    }

    @Test
    void arrowKeysMoveThePlayerTenPixelsAFrameUntilReleased() throws Exception {
        Level level = fx(this::start);
        Player player = fx(() -> nodes(level, Player.class).get(0));
        List<Double> steps = new ArrayList<>();
        fx(() -> {
            // The listener is added in the same FX call as the press, so no step can happen before
            // it records.
            player.xProperty().addListener((o, was, now) -> steps.add(now.doubleValue() - was.doubleValue()));
            return key(level, KeyEvent.KEY_PRESSED, KeyCode.LEFT);
        });
        waitFor(() -> player.getX() < 400);
        // Releasing the key and reading the count in one call leaves no frame between them.
        int moved = fx(() -> { key(level, KeyEvent.KEY_RELEASED, KeyCode.LEFT); return steps.size(); });
        waitFrames(3);
        assertEquals(moved, fx(steps::size));
        assertTrue(steps.stream().allMatch(step -> step == -10), steps.toString());
    }

    @Test
    void spaceFiresABulletThatClimbsOutOfThePane() throws Exception {
        Level level = fx(this::start);
        Enemies group = fx(() -> nodes(level, Enemies.class).get(0));
        // Hold RIGHT into the edge; once the block turns at the right margin it marches away
        // from the bullet's path.
        fx(() -> key(level, KeyEvent.KEY_PRESSED, KeyCode.RIGHT));
        // translateY goes from 30 to 40 at the first drop, after the block has reversed at the
        // right margin.
        waitFor(() -> group.getTranslateY() == 40);
        Bullet bullet = fx(() -> {
            key(level, KeyEvent.KEY_PRESSED, KeyCode.SPACE);
            return nodes(level, Bullet.class).get(0);
        });
        // The player is held at the right cap of 760, and the bullet appears 14.5 px right of it
        // and 10 px above its y of 550.
        assertEquals(new Point2D(760 + 14.5, 540), new Point2D(bullet.getX(), bullet.getY()));
        waitFor(() -> !level.getRoot().getChildrenUnmodifiable().contains(bullet));
        assertEquals(-10, bullet.getY());
    }

    @Test
    void oneShotPerTick() throws Exception {
        Level level = fx(this::start);
        // SPACE and UP reach the scene in one call with no frame between them, and only one bullet
        // appears.
        assertEquals(1, fx(() -> {
            key(level, KeyEvent.KEY_PRESSED, KeyCode.SPACE);
            key(level, KeyEvent.KEY_PRESSED, KeyCode.UP);
            return nodes(level, Bullet.class).size();
        }));
        // Each poll presses SPACE again, until a later tick lets a second shot through.
        waitFor(() -> {
            key(level, KeyEvent.KEY_PRESSED, KeyCode.SPACE);
            return nodes(level, Bullet.class).size() == 2;
        });
    }

    @Test
    void aBulletRemovesTheEnemyItHits() throws Exception {
        Level level = fx(this::start);
        Enemies group = fx(() -> nodes(level, Enemies.class).get(0));
        fx(() -> key(level, KeyEvent.KEY_PRESSED, KeyCode.SPACE));
        // The player starts at x 400 under the block, so the first bullet runs into an enemy.
        waitFor(() -> group.getChildren().size() < 80);
        assertEquals(79, fx(() -> group.getChildren().size()));
        assertTrue(fx(() -> nodes(level, Bullet.class).isEmpty()));
    }

    @Test
    void theBlockMarchesAndTurnsDownAtTheMarginOfItsLiveEdges() throws Exception {
        Level level = fx(this::start);
        Enemies group = fx(() -> nodes(level, Enemies.class).get(0));
        // translateX at each drop
        List<Double> turns = new ArrayList<>();
        fx(() -> {
            // The left column gone, the live left edge stands 40 px right of the block's origin
            group.getChildren().removeIf(node -> ((Enemy) node).getX() == 0);
            group.translateYProperty().addListener((o, was, now) -> turns.add(group.getTranslateX()));
            return null;
        });
        waitFor(() -> turns.size() == 2);
        // The group's width is 630, as the last test shows. The first drop comes at 161, where the
        // right edge is 161 + 630 = 791, 9 px short of 800. The second comes at −31, where the
        // live left edge is −31 + 40 = 9. Two drops of 10 take translateY from 30 to 50.
        assertEquals(List.of(161.0, 9.0 - 40), turns);
        assertEquals(50, fx(group::getTranslateY));
    }

    @Test
    void enemiesFireBulletsThatFall() throws Exception {
        // Where each enemy bullet is first placed, in the block's coordinates; listened for in the
        // same FX call as the start, so no frame fires before it
        Map<Node, Point2D> shots = new HashMap<>();
        Level level = fx(() -> {
            Level started = start();
            Enemies group = nodes(started, Enemies.class).get(0);
            ((AnchorPane) started.getRoot()).getChildren().addListener((ListChangeListener<Node>) change -> {
                while (change.next())
                    for (Node node : change.getAddedSubList())
                        if (node instanceof EnemyBullet) {
                            // The block's translation is read when the bullet is added to the
                            // pane. putIfAbsent keeps only the bullet's first y change, turned
                            // into the block's coordinates.
                            double tx = group.getTranslateX(), ty = group.getTranslateY();
                            ((EnemyBullet) node).yProperty().addListener((o, was, y) -> shots.putIfAbsent(node,
                                    new Point2D(((EnemyBullet) node).getX() - tx, y.doubleValue() - ty)));
                        }
            });
            return started;
        });
        Enemies group = fx(() -> nodes(level, Enemies.class).get(0));
        waitFor(() -> !shots.isEmpty());
        EnemyBullet bullet = fx(() -> nodes(level, EnemyBullet.class).get(0));
        Point2D shot = fx(() -> shots.get(bullet));
        assertTrue(fx(() -> group.getChildren().stream().anyMatch(node ->
                new Point2D(((Enemy) node).getX() + 10, ((Enemy) node).getY()).equals(shot))), shot.toString());
        double y = fx(bullet::getY);
        waitFor(() -> bullet.getY() > y);
        // Each fall step is a multiple of 5 px.
        assertEquals(0, (fx(bullet::getY) - y) % 5);
    }

    @Test
    void fromAClassFolderAnEndedGamePlaysOn() throws Exception {
        Level level = fx(this::start);
        // The block past y 600 ends the game; restart returns and the frame goes on
        Bullet bullet = fx(() -> {
            // A frame still has to run after the game ends; the bullet rising below 540 shows the
            // loop kept going.
            nodes(level, Enemies.class).get(0).setTranslateY(601);
            key(level, KeyEvent.KEY_PRESSED, KeyCode.SPACE);
            return nodes(level, Bullet.class).get(0);
        });
        waitFor(() -> bullet.getY() < 540);
    }

    @Test
    void closingTheWindowLeavesNoGameThreadRunning() throws Exception {
        // Threads alive before start are ignored. Only new non-daemon threads still alive after
        // the close are listed, by name, so a failure shows which ones remain.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        fx(this::start);
        fx(() -> { stage.close(); return null; });
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && !thread.isDaemon() && !before.contains(thread))
                .map(Thread::getName).collect(Collectors.toList()));
    }

    @Test
    void playerStaysInsideThePaneAndStopsWhenCleared() {
        AnchorPane pane = new AnchorPane();
        pane.resize(800, 600);
        Player player = new Player(5, 550);
        player.setDirection(KeyCode.LEFT);
        // A 10 px step left from x 5 stops at 0.
        player.move(pane);
        assertEquals(0, player.getX());

        player.setX(755);
        player.setDirection(KeyCode.RIGHT);
        // A step right from 755 stops at 760.
        player.move(pane);
        assertEquals(760, player.getX());

        player.setDirection(KeyCode.LEFT);
        // After clearDirection, move leaves x where it was, even though LEFT was set just before.
        player.clearDirection();
        player.move(pane);
        assertEquals(760, player.getX());
    }

    @Test
    void catchFireHitsInsideTheBoxOnlyAndRecomputesTheLiveEdges() {
        Enemies group = new Enemies(16, 5, 640);
        Node first = group.getChildren().get(0), last = group.getChildren().get(15);
        group.setTranslateX(80);
        group.setTranslateY(30);
        AnchorPane pane = new AnchorPane();
        // The enemies at (0, 0) and (600, 0) have their boxes at x 75 to 115 and 675 to 715,
        // y 30 to 46; the two hits touch the box corners, the misses lie just outside.
        List<Bullet> misses = List.of(new Bullet(74.9, 40), new Bullet(715.1, 40), new Bullet(100, 29.9), new Bullet(100, 46.1));
        ArrayList<Bullet> bullets = new ArrayList<>(misses);
        bullets.add(new Bullet(75, 46));
        bullets.add(new Bullet(715, 30));
        pane.getChildren().addAll(bullets);
        group.catchFire(pane, bullets);
        // catchFire takes each hitting bullet out of both the list and the pane, and the four
        // misses stay. The box edges count as inside.
        assertEquals(misses, bullets);
        assertEquals(misses, pane.getChildren());
        assertEquals(78, group.getChildren().size());
        assertFalse(group.getChildren().contains(first) || group.getChildren().contains(last));
        // Other rows still fill the first and last columns, so the live edges do not change.
        assertEquals(0, group.getOffset());
        assertEquals(630, group.getWidth());

        // Shoot the rest of the left column
        bullets = new ArrayList<>();
        for (int row = 1; row < 5; row++)
            bullets.add(new Bullet(100, 30 + 40 * row + 8));
        group.catchFire(pane, bullets);
        assertEquals(74, group.getChildren().size());
        // With column 0 gone, the offset moves to column 1's x of 40. The width stays 630, still
        // measured from the block's origin.
        assertEquals(40, group.getOffset());
        assertEquals(630, group.getWidth());
    }
}
