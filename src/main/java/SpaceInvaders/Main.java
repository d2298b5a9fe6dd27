/*
 * Launches the JavaFX game. It loads the FXML layout, wraps it in a fixed 800 by 600 black Level
 * scene with a title and an icon, and shows the window, then fills and starts the level.
 */
package SpaceInvaders;

import SpaceInvaders.Scenes.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("Scenes/Level.fxml"));
        Level level = new Level(root, 800, 600, Paint.valueOf("#000000"));
        primaryStage.setTitle("Space Invaders");
        primaryStage.setScene(level);
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image(getClass().getResource("/Images/Logo.png").toString()));

        primaryStage.show();


        // Add objects to scene
        level.initialize();
        // Must come after initialize, since the frame loop reads the player and the enemy group
        // that initialize creates.
        level.start();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
