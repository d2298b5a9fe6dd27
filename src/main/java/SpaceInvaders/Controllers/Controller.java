/*
 * Abstract base tying controllers to JavaFX's Initializable contract, adding no members.
 */
package SpaceInvaders.Controllers;

import javafx.fxml.Initializable;

public abstract class Controller implements Initializable {
}
