/*
 * Gives MessageListener empty onStart and onStop, leaving subclasses only onMessage.
 */
package unnamed;

public abstract class EmptyListener implements MessageListener {

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
