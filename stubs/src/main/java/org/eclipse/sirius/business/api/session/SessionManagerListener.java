/*
 * A stand-in for the listener to the Sirius session manager, with its no-op Stub.
 */
package org.eclipse.sirius.business.api.session;

public interface SessionManagerListener {

    void notifyAddSession(Session newSession);

    void notifyRemoveSession(Session removedSession);

    void notify(Session updated, int notification);

    class Stub implements SessionManagerListener {

        @Override
        public void notifyAddSession(Session newSession) {
        }

        @Override
        public void notifyRemoveSession(Session removedSession) {
        }

        @Override
        public void notify(Session updated, int notification) {
        }
    }
}
