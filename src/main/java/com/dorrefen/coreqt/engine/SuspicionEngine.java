/*
 * Watches Sirius editing domains for committed model changes, buffers audit records for them, and
 * flags linked elements whose content changed. A shared post-commit listener is attached once per
 * session by monitorSession. For each commit it sorts notifications into link, element-creation
 * and attribute entries in pendingAuditChanges, keyed by URI, kind and feature, and
 * flushPendingAuditEntries empties that buffer on every workspace POST_CHANGE. Relevant attribute
 * changes walk up the containment tree to a monitored element or linked requirement, which is
 * marked warned, loses its approved links and prompts the user to keep or undo the change. Warned
 * elements and approved links can be exported and restored as URI strings.
 */
package com.dorrefen.coreqt.engine;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.views.MatrixView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.ui.PlatformUI;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * Engine that detects semantic impact on elements that have
 * categorized traceability links after local attribute modifications.
 */
public class SuspicionEngine {

	/**
	 * Lazily created single instance. It is only assigned inside the synchronized getInstance.
	 */
	private static SuspicionEngine instance;

	/** Monitored elements. */
	private Set<EObject> monitoredElements = Collections.synchronizedSet(new HashSet<>());

	/** Elements flagged due to impact. */
	private Set<EObject> warnedElements = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Links that were explicitly reviewed and approved by the user from the Matrix
	 * view. Stored as composite source|||target URI strings so that they are not
	 * suspected again after a commit.
	 */
	private Set<String> approvedLinks = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Private so that getInstance is the only way to obtain an engine.
	 */
	private SuspicionEngine() {
		// no-op
	}

	/**
	 * Marks a specific source|||target link as approved (reviewed by the user).
	 * Cleared when either element sees a meaningful feature change.
	 */
	public void approveLink(EObject source, EObject target) {
		if (source == null || target == null || source.eResource() == null || target.eResource() == null)
			return;
		// The key is built from the two element URIs, so approval survives reloading the model as
		// long as the URIs stay the same.
		String srcUri = EcoreUtil.getURI(source).toString();
		String tgtUri = EcoreUtil.getURI(target).toString();
		// The key is source URI, then "|||", then target URI. For example "a.reqif#r1" and
		// "b.reqif#r2" give "a.reqif#r1|||b.reqif#r2". The listener's removeIf relies on this
		// separator to match either end.
		approvedLinks.add(srcUri + "|||" + tgtUri);
	}

	/**
	 * Returns true if the link from source to target has been explicitly
	 * approved by the user and has not been invalidated by a subsequent change.
	 */
	public boolean isLinkApproved(EObject source, EObject target) {
		if (source == null || target == null || source.eResource() == null || target.eResource() == null)
			return false;
		String srcUri = EcoreUtil.getURI(source).toString();
		String tgtUri = EcoreUtil.getURI(target).toString();
		// The lookup is directional: approving A→B does not make B→A approved, because the key
		// order differs.
		return approvedLinks.contains(srcUri + "|||" + tgtUri);
	}

	/**
	 * Returns approved links URIs.
	 */
	public List<String> getApprovedLinksUris() {
		// Returns a copy, so callers can persist or iterate it without locking or mutating the
		// live set.
		return new ArrayList<>(approvedLinks);
	}

	/**
	 * Restores approved links URIs.
	 */
	public void restoreApprovedLinks(List<String> links) {
		if (links != null) {
			// Restored keys are merged into the existing approvals without being checked. Nothing
			// is removed.
			approvedLinks.addAll(links);
		}
	}

	public static synchronized SuspicionEngine getInstance() {
		// The check and the creation run under the class lock, so concurrent first calls still
		// share one engine.
		if (instance == null) {
			instance = new SuspicionEngine();
		}
		return instance;
	}

	/**
	 * Built-in default ResourceSetListener for impact detection and audit buffering.
	 */
	private final ResourceSetListenerImpl postCommitListener = new ResourceSetListenerImpl() {

		@Override
		public boolean isPostcommitOnly() {
			// Post-commit only: the listener runs once per committed transaction with all of its
			// notifications, and it cannot veto or change the transaction.
			return true;
		}

		@Override
		public void resourceSetChanged(ResourceSetChangeEvent event) {
			if (event == null || event.getNotifications() == null) {
				return;
			}

			// Collects candidates for the whole commit, so an element touched by several
			// notifications is handled once.
			Set<EObject> impacted = new HashSet<>();
			for (Object o : event.getNotifications()) {
				if (!(o instanceof Notification)) {
					continue;
				}
				Notification notif = (Notification) o;
				// Touch notifications carry no value change and are ignored.
				if (notif.isTouch()) {
					continue;
				}

				int eventType = notif.getEventType();
				// Only single-value SET, ADD, REMOVE and UNSET pass. Kinds such as ADD_MANY,
				// REMOVE_MANY and MOVE are dropped before any audit or impact handling.
				if (!((eventType == Notification.SET) || (eventType == Notification.ADD)
						|| (eventType == Notification.REMOVE) || (eventType == Notification.UNSET))) {
					continue;
				}

				Object featureObj = notif.getFeature();
				if (!(featureObj instanceof EStructuralFeature)) {
					continue;
				}
				EStructuralFeature feature = (EStructuralFeature) featureObj;
				String name = feature.getName();
				if (name == null) {
					continue;
				}

				String lower = name.toLowerCase();
				// Matching is a case-insensitive substring test on the feature name.
				// "ReqIFLongName" lowercases to "reqiflongname", which matches both "name" and
				// "reqif". A feature named "ownedRelations" matches none of these words.
				boolean isRelevant = lower.contains("name") || lower.contains("summary") || lower.contains("reqif")
						|| lower.contains("text") || lower.contains("description") || lower.contains("chapter")
						|| lower.contains("value") || lower.contains("content") || lower.contains("attribute")
						|| lower.contains("property") || lower.contains("extension");

				Object notifier = notif.getNotifier();
				if (!(notifier instanceof EObject)) {
					continue;
				}
				EObject notifierEObj = (EObject) notifier;

				org.eclipse.core.resources.IProject projectForAudit = null;
				try {
					// A project can be resolved only for platform:/resource URIs. Any failure
					// leaves projectForAudit null.
					if (notifierEObj.eResource() != null && notifierEObj.eResource().getURI().isPlatformResource()) {
						String platform = notifierEObj.eResource().getURI().toPlatformString(true);
						if (platform != null) {
							IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(platform));
							projectForAudit = ifile.getProject();
						}
					}
				} catch (Throwable ignore) {
				}
				
				// The literal string "null" marks an unknown project. flushPendingAuditEntries
				// checks for it to skip the project search.
				String projectPath = (projectForAudit != null && projectForAudit.getLocation() != null) 
						? projectForAudit.getLocation().toOSString() : "null";

				// Capture additions or modifications to traceability/links
				if (lower.contains("trace") || lower.contains("link") || lower.contains("relation")) {
					if (eventType == Notification.ADD || (eventType == Notification.SET && notif.getNewValue() != null)) {
						try {
							String uri = EcoreUtil.getURI(notifierEObj).toString();
							String auditKey = uri + "|LINK|" + name;
							// putIfAbsent keeps the first record for a given object and feature
							// until the next flush. Later link edits on the same feature are not
							// recorded separately.
							pendingAuditChanges.putIfAbsent(auditKey, new String[]{
								"LINK_CREATED", projectPath, uri, getLabel(notifierEObj), "Created link / relation on feature: " + name
							});
						} catch (Throwable ignore) {}
					}
				} else {
					// Capture element creation (e.g. adding new model elements to layers/containers)
					if (eventType == Notification.ADD && notif.getNewValue() instanceof EObject
							&& ((EObject) notif.getNewValue()).eContainingFeature() == feature) {
						try {
							EObject newEl = (EObject) notif.getNewValue();
							String eType = newEl.eClass().getName();
							// Diagram/tooling elements are skipped entirely
							if (eType.contains("ToolSection") || eType.contains("DNode") || eType.contains("DEdge") || eType.contains("DRepresentation")) {
								continue;
							}
							String uri = EcoreUtil.getURI(newEl).toString();
							String auditKey = uri + "|ELEMENT|" + name;
							pendingAuditChanges.putIfAbsent(auditKey, new String[]{
								"ELEMENT_MODIFIED", projectPath, uri, getLabel(newEl), "New " + eType + " created in " + name
							});
						} catch (Throwable ignore) {}
					}
					
					// Accumulate attribute changes
					if (eventType == Notification.SET && isRelevant) {
						try {
							Object oldVal = notif.getOldValue();
							Object newVal = notif.getNewValue();

							String oldStr = (oldVal == null) ? "" : oldVal.toString();
							String newStr = (newVal == null) ? "" : newVal.toString();
							
							// Values are compared by their toString forms. A SET that results in
							// an equal string is neither buffered nor counted as a change here.
							if (!oldStr.equals(newStr)) {
								String uri = EcoreUtil.getURI(notifierEObj).toString();
								String auditKey = uri + "|ATTR|" + name;
								// Repeated edits collapse into one record that keeps the first old
								// value (index 5) and the latest new value and label. Typing
								// "A"→"AB"→"ABC" yields a single entry from "A" to "ABC".
								pendingAuditChanges.merge(auditKey, new String[]{
									"ATTRIBUTE_CHANGED", projectPath, uri, getLabel(notifierEObj), name, oldStr, newStr
								}, (existing, incoming) -> {
									existing[6] = incoming[6]; // update to latest value
									existing[3] = incoming[3]; // latest name
									return existing;
								});
							}
						} catch (Throwable ignore) {
						}
					}
				}

				// Impact detection depends only on the feature name. An ADD, REMOVE or UNSET on a
				// relevant feature can therefore flag an element just as a SET does.
				if (!isRelevant) {
					continue;
				}

				// Find if the changed element or one of its ancestors is in our monitored list
				// or has traceability links.
				EObject candidate = findLinkedCandidate(notifierEObj);
				// Null means no ancestor is monitored or has traceability links, and the change is
				// not treated as an impact.
				if (candidate != null) {
					impacted.add(candidate);
				}
			}

			for (EObject candidate : impacted) {
				// If the element still exists in the resource set, clear any approved links for it
				// before checking if already warned.
				if (candidate.eResource() != null) {
					String uri = EcoreUtil.getURI(candidate).toString();
					// Every approval where the candidate is source or target is revoked. This
					// happens even for elements that are already warned, so any later relevant
					// change re-opens review of their links.
					approvedLinks.removeIf(link -> link.startsWith(uri + "|||") || link.endsWith("|||" + uri));
				}

				// Avoid re-warning the same element multiple times
				if (warnedElements.contains(candidate)) {
					continue;
				}
				warnedElements.add(candidate);
				System.out.println("[Coreqt] SuspicionEngine: impact detected on " //$NON-NLS-1$
						+ getLabel(candidate));

				// Show impact dialog on the SWT UI thread
				showImpactWarning(candidate);
				
				// Also log to audit trail
				try {
					String uri = EcoreUtil.getURI(candidate).toString();
					// The suspicion is logged immediately, not buffered like the entries in
					// pendingAuditChanges.
					AuditTrailService.getInstance().log(AuditAction.LINK_SUSPECTED, uri, getLabel(candidate), "Suspect link detected after attribute change");
				} catch (Throwable ignore) {}
			}
		}
	};

	/** Sessions already instrumented to avoid duplicate listeners. */
	private final Set<Session> monitoredSessions = Collections.synchronizedSet(new HashSet<>());
	
	/** Buffer for audit modifications to be flushed on workspace change. */
	private final java.util.concurrent.ConcurrentHashMap<String, String[]> pendingAuditChanges = new java.util.concurrent.ConcurrentHashMap<>();
	
	/** Flag to ensure workspace save listener is only installed once. */
	private volatile boolean saveListenerInstalled = false;
	
	/**
	 * Callers must pass each Sirius session here to enable monitoring. A session is recorded only
	 * after the listener is attached, so a session without an editing domain, or whose attach
	 * failed, can be retried later.
	 */
	public void monitorSession(Session session) {
		if (session == null || monitoredSessions.contains(session)) {
			return;
		}
		try {
			TransactionalEditingDomain ted = session.getTransactionalEditingDomain();
			if (ted != null) {
				// The same listener instance serves every domain, so all sessions share the warned
				// set, the approvals and the audit buffer.
				ted.addResourceSetListener(postCommitListener);
				monitoredSessions.add(session);
				System.out.println("[Coreqt] SuspicionEngine: Attached post-commit listener to session " + session);
			}
		} catch (Throwable t) {
			System.err.println("[Coreqt] SuspicionEngine: Failed to attach monitoring to session: " + t.getMessage());
		}
		
		// Install workspace save listener to flush audit entries on save
		installSaveListener();
	}
	
	/**
	 * Installs a workspace resource change listener that flushes pending audit
	 * entries after each workspace change (such as a save).
	 */
	private void installSaveListener() {
		if (saveListenerInstalled) {
			return;
		}
		// The flag is set before the attempt, so a failed installation is not retried on later
		// calls.
		saveListenerInstalled = true;
		try {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(
				new org.eclipse.core.resources.IResourceChangeListener() {
					// Every POST_CHANGE in the workspace triggers a flush, including builds and
					// marker updates as well as saves.
					@Override
					public void resourceChanged(org.eclipse.core.resources.IResourceChangeEvent event) {
						// Flush on POST_CHANGE — this fires after save
						flushPendingAuditEntries();
					}
				},
				org.eclipse.core.resources.IResourceChangeEvent.POST_CHANGE
			);
			System.out.println("[Coreqt] SuspicionEngine: Installed save listener for audit trail");
		} catch (Throwable t) {
			System.err.println("[Coreqt] SuspicionEngine: Failed to install save listener: " + t.getMessage());
		}
	}
	
	/**
	 * Flushes all pending audit entries to the audit trail. Called from the
	 * workspace resource change listener. Aggregates multiple keystrokes into a
	 * single entry per element.
	 */
	public void flushPendingAuditEntries() {
		Map<String, String[]> snapshot;
		// Each record is taken out of the buffer under the map's lock by removing its key, so a
		// record buffered meanwhile stays for the next flush. The service calls below then run
		// without holding that lock.
		synchronized (pendingAuditChanges) {
			if (pendingAuditChanges.isEmpty()) {
				return;
			}
			snapshot = new HashMap<>();
			for (String key : pendingAuditChanges.keySet()) {
				snapshot.put(key, pendingAuditChanges.remove(key));
			}
		}
		
		Set<String> seenHashes = new HashSet<>();
		
		for (Map.Entry<String, String[]> entry : snapshot.entrySet()) {
			String[] val = entry.getValue();
			try {
				String action = val[0];
				String projectPath = val[1];
				String uri = val[2];
				String elLabel = val[3];
				
				// The duplicate check includes the URI, so two same-named elements given the same
				// new value are both logged.
				String detailsHash = action + "|" + projectPath + "|" + uri + "|" + elLabel;
				if ("ATTRIBUTE_CHANGED".equals(action)) {
					detailsHash += "|" + val[4] + "|" + val[5] + "|" + val[6]; // feature, oldVal, newVal
				} else {
					detailsHash += "|" + val[4]; // detail
				}
				
				if (!seenHashes.add(detailsHash)) {
					continue; // skip duplicate aggregates
				}
				
				// Find project object if we can
				org.eclipse.core.resources.IProject project = null;
				// Skips the workspace scan when the listener could not resolve a project.
				if (!"null".equals(projectPath)) {
					try {
						// Projects are matched by the location string that the listener recorded.
						// If no open project matches, null is passed on to the services.
						for (org.eclipse.core.resources.IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
							if (p.isOpen() && p.getLocation() != null && p.getLocation().toOSString().equals(projectPath)) {
								project = p;
								break;
							}
						}
					} catch (Throwable ignore) {}
				}
				
				// Attribute changes go to ChangeHistoryService and the other two kinds go to
				// AuditTrailService. A record with any other action name is silently dropped.
				if ("ATTRIBUTE_CHANGED".equals(action)) {
					String featureName = val[4];
					String oldVal = val[5];
					String newVal = val[6];
					System.out.println("[Coreqt Audit] Flushing ATTRIBUTE_CHANGED: " + featureName + " on " + elLabel + " from '" + oldVal + "' to '" + newVal + "'");
					ChangeHistoryService.getInstance().logChange(project, uri, elLabel, featureName, oldVal, newVal);
				} else if ("LINK_CREATED".equals(action)) {
					String detail = val[4];
					System.out.println("[Coreqt Audit] Flushing LINK_CREATED: " + elLabel);
					AuditTrailService.getInstance().log(AuditAction.LINK_CREATED, project, uri, elLabel, detail);
				} else if ("ELEMENT_MODIFIED".equals(action)) {
					String detail = val[4];
					System.out.println("[Coreqt Audit] Flushing ELEMENT_MODIFIED: " + elLabel);
					AuditTrailService.getInstance().log(AuditAction.ELEMENT_MODIFIED, project, uri, elLabel, detail);
				}
			} catch (Throwable t) {
				// Errors are caught per entry, so one bad record does not stop the rest. The
				// failed record is not put back into the buffer.
				System.err.println("[Coreqt Audit] Flush error: " + t.getMessage());
			}
		}
	}

	/**
	 * Starts monitoring an element.
	 */
	public void monitor(EObject element) {
		// Monitored elements are kept by object reference in a set that reset is the only thing to
		// clear.
		if (element != null) {
			monitoredElements.add(element);
		}
	}

	/**
	 * Check if an element has been warned.
	 */
	public boolean isSuspected(EObject element) {
		return warnedElements.contains(element);
	}

	/**
	 * Clear the warning of an element.
	 */
	public void clearSuspicion(EObject element) {
		warnedElements.remove(element);
	}

	/** Resets monitored elements, warnings and monitored sessions. */
	public void reset() {
		// Approved links and pending audit records survive a reset. The listener stays attached to
		// the domains, and because the session set is cleared, a later monitorSession call on a
		// known session adds it once more.
		monitoredElements.clear();
		warnedElements.clear();
		monitoredSessions.clear();
	}

	/**
	 * Traverses up the container hierarchy to find the nearest EObject that is
	 * either a monitored element or a Requirement with traceability links.
	 */
	private EObject findLinkedCandidate(EObject element) {
		EObject current = element;
		while (current != null) {
			// The monitored-set test runs before the requirement test at each level, so the
			// nearest qualifying ancestor wins. A changed attribute object inside a linked
			// Requirement resolves to that Requirement.
			if (monitoredElements.contains(current)) {
				return current;
			}

			// Check if it's a requirement in the hierarchy tree with links
			String typeName = current.eClass().getName();
			// Type names are matched by substring, so any eClass whose name contains "Requirement"
			// is tested. hasTraceabilityLinks accepts every Kitalpha Requirement instance
			// outright.
			if (typeName.contains("Requirement")) { //$NON-NLS-1$
				if (hasTraceabilityLinks(current)) {
					return current;
				}
			}

			current = current.eContainer();
		}
		return null;
	}

	/**
	 * Shows a questionnaire after change impact detection,
	 * asking the user if they wish to keep the change or revert it.
	 */
	private void showImpactWarning(EObject element) {
		String label = getLabel(element);
		// The listener calls this while the commit's command is on top of the stack
		TransactionalEditingDomain flaggedDomain = TransactionUtil.getEditingDomain(element);
		Command flagged = flaggedDomain != null ? flaggedDomain.getCommandStack().getUndoCommand() : null;
		String message = "⚠  Impact Analysis – Potential Inconsistency\n\n"
				+ "You have modified the following element:\n" + "  »" + label + "«\n\n"
				+ "This element is linked to other Requirements, Components\n" + "or Functions.\n\n"
				+ "This change may impact linked elements/relationships.\n\n" + "Do you want to keep this change?";

		try {
			// asyncExec moves the modal dialog onto the SWT UI thread and lets the listener return
			// at once, so the commit's remaining handling is not blocked.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						org.eclipse.swt.widgets.Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell();
						boolean keep = MessageDialog.openQuestion(shell, "Coreqt – Impact Analysis", message); //$NON-NLS-1$
						if (!keep) {
							// Revert the modifications by calling EMF UNDO
							TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(element);
							// Undo reverts the command that flagged the element, only while it is
							// still on top of the stack, so neither an earlier command nor one run
							// after it is reverted. The element is then removed from the warned
							// set, which allows a new warning for it later.
							if (domain != null && domain.getCommandStack().canUndo()
									&& domain.getCommandStack().getUndoCommand() == flagged) {
								domain.getCommandStack().undo();
							}
							// Manually revert the warning
							warnedElements.remove(element);
						} else {
							// If kept: refresh any open matrix to show
							// updated traceability linking status
							try {
								org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getActivePage();
								org.eclipse.ui.IViewPart view = page
										.findView(MatrixView.ID);
								// Refreshes the matrix only when that view is open and already
								// showing a matrix.
								if (view instanceof MatrixView) {
									MatrixView mView = (MatrixView) view;
									if (mView.getCurrentMatrix() != null) {
										mView.updateMatrix(mView.getCurrentMatrix());
									}
								}
							} catch (Exception e) {
								// View not open or not accessible, ignore
							}
						}
					} catch (Throwable t) {
						System.err.println( //$NON-NLS-1$
								"[Coreqt] SuspicionEngine: Could not show dialog or revert change: " //$NON-NLS-1$
										+ t.getMessage());
					}
				}
			});
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Retrieves a display label for an element.
	 */
	private String getLabel(EObject element) {
		// Labels are tried in this order and the first non-empty String wins. An element with an
		// empty ReqIFLongName but a ReqIFName of "R1" is labelled "R1". If none match, the eClass
		// name is used.
		String[] fields = { "ReqIFLongName", "ReqIFName", "name", "ReqIFChapterName", "ReqIFText" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (String field : fields) {
			try {
				EStructuralFeature feat = element.eClass().getEStructuralFeature(field);
				if (feat != null) {
					Object val = element.eGet(feat);
					if (val instanceof String && !((String) val).isEmpty()) {
						return (String) val;
					}
				}
			} catch (Throwable ignored) {
			}
		}
		return element.eClass().getName();
	}

	/**
	 * Returns the current warned element URIs (LIVE).
	 */
	public List<String> getWarnedElementUris() {
		// Elements no longer contained in a resource are left out, because their URIs could not be
		// resolved when restoring.
		synchronized (warnedElements) {
			return warnedElements.stream()
					.filter(e -> e.eResource() != null)
					.map(e -> EcoreUtil.getURI(e).toString())
					.collect(java.util.stream.Collectors.toList());
		}
	}

	/**
	 * Restores warned elements from their URIs, resolving them in the given resource set.
	 */
	public void restoreWarnedElements(List<String> uris, ResourceSet rs) {
		// The list must be non-null, since only the per-URI work inside the loop is guarded.
		for (String uriString : uris) {
			try {
				URI uri = URI.createURI(uriString);
				// Passing true lets the resource set load the target resource on demand if it is
				// not yet loaded.
				EObject element = rs.getEObject(uri, true);
				if (element != null) {
					warnedElements.add(element);
					System.out.println("[Coreqt] SuspicionEngine: Restored suspicion for " + uriString);
				} else {
					System.err.println("[Coreqt] SuspicionEngine: Failed to resolve suspicion for " + uriString);
				}
			} catch (Throwable t) {
				System.err.println("[Coreqt] SuspicionEngine: Error restoring suspicion for " + uriString + " - " + t.getMessage());
			}
		}
	}

	/**
	 * Checks if a model element is a Requirement or has any non-empty
	 * relation or trace feature.
	 */
	public boolean hasTraceabilityLinks(EObject element) {
		if (element == null) return false;
		
		// A Kitalpha Requirement counts as linked even when it has no relations, so every
		// requirement ancestor qualifies as an impact candidate.
		if (element instanceof Requirement) {
			return true;
		}
		
		// Standard REQIF/Kitalpha relation containers and reverse links
		if (hasNonEmptyCollection(element, "ownedRelations")) return true; //$NON-NLS-1$
		if (hasNonEmptyCollection(element, "appliedRequirements")) return true; //$NON-NLS-1$
		if (hasNonEmptyCollection(element, "outgoingTraces")) return true; //$NON-NLS-1$
		if (hasNonEmptyCollection(element, "incomingTraces")) return true; //$NON-NLS-1$
		
		return false;
	}

	/** Helper to verify if a collection feature is not empty. */
	private boolean hasNonEmptyCollection(EObject element, String featureName) {
		try {
			EStructuralFeature f = element.eClass().getEStructuralFeature(featureName);
			if (f != null) {
				Object val = element.eGet(f);
				// Single-valued or null feature values fall through to false. Only a non-empty
				// collection counts as a link.
				if (val instanceof java.util.Collection) {
					return !((java.util.Collection<?>) val).isEmpty();
				}
			}
		} catch (Throwable t) {
			// ignore
		}
		return false;
	}
}
