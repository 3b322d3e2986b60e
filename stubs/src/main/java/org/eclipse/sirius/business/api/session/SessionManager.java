/*
 * A stand-in for the Sirius session manager: the open sessions, the lookup of an object's session,
 * and the listeners told when the host opens a session on a model file.
 */
package org.eclipse.sirius.business.api.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public final class SessionManager {

    public static final SessionManager INSTANCE = new SessionManager();

    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();

    private SessionManager() {
    }

    public Collection<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    public Session getSession(EObject object) {
        if (object == null || object.eResource() == null) {
            return null;
        }
        for (Session session : sessions) {
            if (session.getTransactionalEditingDomain().getResourceSet() == object.eResource().getResourceSet()) {
                return session;
            }
        }
        return null;
    }

    public void addSessionsListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    /** Host call: opens a session on a model file and tells the listeners. */
    public Session openSession(URI modelUri) {
        Session session = new Session(modelUri);
        sessions.add(session);
        for (SessionManagerListener listener : listeners) {
            listener.notifyAddSession(session);
        }
        return session;
    }
}
