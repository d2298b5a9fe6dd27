/*
 * Abstract sprite base giving ships a package-visible step of 10 pixels.
 */
package SpaceInvaders.Objects;

public abstract class Ship extends Object {
    double movement;

    public Ship(){
        movement = 10.0;
    }
}
