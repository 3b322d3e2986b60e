package com.dorrefen.coreqt.uac;

import com.dorrefen.coreqt.engine.SuspicionEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.api.session.SessionManagerListener;

/**
 * Attaches ModelEditGuard to every open Sirius session.
 *
 * Install once via install().
 */
public class SessionGuardInstaller extends SessionManagerListener.Stub {

	private static SessionGuardInstaller instance;

	private final ModelEditGuard guard = new ModelEditGuard();
	private final Set<Session> guardedSessions = Collections.synchronizedSet(new HashSet<>());

	public static synchronized void install() {
		if (instance != null)
			return;
		instance = new SessionGuardInstaller();
		try {
			SessionManager.INSTANCE.addSessionsListener(instance);
			// Guard all sessions that were already open when we started.
			for (Session s : SessionManager.INSTANCE.getSessions()) {
				instance.installGuardOn(s);
			}
		} catch (Exception e) {
			Platform.getLog(SessionGuardInstaller.class).error("Failed to install UAC model edit guard", e);
		}
	}

	@Override
	public void notifyAddSession(Session newSession) {
		installGuardOn(newSession);
	}

	@Override
	public void notifyRemoveSession(Session removedSession) {
		guardedSessions.remove(removedSession);
	}

	/**
	 * Called on session notifications; we use this to re-attempt guard
	 * installation in case the session was not ready yet during notifyAddSession.
	 */
	@Override
	public void notify(Session updated, int notification) {
		if (updated != null && updated.isOpen()) {
			installGuardOn(updated);
		}
	}

	private void installGuardOn(Session session) {
		if (session == null || guardedSessions.contains(session))
			return;
		try {
			TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
			if (domain != null) {
				domain.addResourceSetListener(guard);
				guardedSessions.add(session);

				// also monitor this session with suspicion engine
				SuspicionEngine.getInstance().monitorSession(session);
			}
		} catch (Exception e) {
			Platform.getLog(SessionGuardInstaller.class).error("Failed to install edit guard on session", e);
		}
	}
}
