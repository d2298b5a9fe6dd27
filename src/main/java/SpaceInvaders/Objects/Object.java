/*
 * Abstract base for every game sprite, making each one an ImageView.
 */
package SpaceInvaders.Objects;

import javafx.scene.image.ImageView;

public abstract class Object extends ImageView {
}
