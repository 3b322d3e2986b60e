/*
 * A stand-in for the Capella model explorer (view capella.project.explorer): a tree of the
 * workspace's projects and files, and of the model elements of each .capella file that has an
 * open session. Under a session's .aird file it stands in for the diagram editor: one graphical
 * edit part per notation node, labelled with its element and position, and a connection from a
 * requirement's node to the node of each element one of its relations targets. Its selection is
 * the page selection. Its context menu offers Rename (a RecordingCommand on the session's editing
 * domain that sets name or ReqIFText) and Save (saves the session's resources, then refreshes the
 * project, which sends POST_CHANGE). It refreshes after each workspace change and after each
 * command and undo on a session's domain.
 */
package org.eclipse.ui.navigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ConnectionEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.api.session.SessionManagerListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.ViewPart;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * Unlike Eclipse's CommonNavigator, which fills a CommonViewer from navigator content extensions,
 * this stub builds its own TreeViewer with fixed content and label providers over the workspace
 * root.
 */
public class CommonNavigator extends ViewPart implements ISetSelectionTarget {

    private static final Map<Resource, List<GraphicalEditPart>> DIAGRAMS = new HashMap<>();

    private TreeViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof GraphicalEditPart) {
                    Bounds bounds = (Bounds) ((Node) ((GraphicalEditPart) element).getModel()).getLayoutConstraint();
                    return getText(((GraphicalEditPart) element).resolveSemanticElement())
                            + " (" + bounds.getX() + ", " + bounds.getY() + ")";
                }
                if (element instanceof IResource) {
                    return ((IResource) element).getName();
                }
                EObject object = (EObject) element;
                for (String feature : new String[] { "name", "ReqIFText", "ReqIFLongName", "id" }) {
                    Object value = valueOf(object, feature);
                    if (value != null && !value.toString().isEmpty()) {
                        return value + " [" + object.eClass().getName() + "]";
                    }
                }
                return "[" + object.eClass().getName() + "]";
            }
        });
        viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
        getSite().setSelectionProvider(viewer);
        // This fixed two-entry menu is not registered with the site, whereas Eclipse's navigator
        // registers its context menu so that other plug-ins can contribute to it.
        MenuManager menu = new MenuManager();
        menu.add(new Action("Rename...") {
            @Override
            public void run() {
                rename();
            }
        });
        menu.add(new Action("Save") {
            @Override
            public void run() {
                save();
            }
        });
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        Runnable refresh = () -> parent.getDisplay().asyncExec(() -> {
            if (!viewer.getControl().isDisposed()) {
                viewer.refresh();
            }
        });
        ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> refresh.run(), IResourceChangeEvent.POST_CHANGE);
        SessionManager.INSTANCE.addSessionsListener(new SessionManagerListener.Stub() {
            @Override
            public void notifyAddSession(Session session) {
                session.getTransactionalEditingDomain().getCommandStack().addCommandStackListener(event -> refresh.run());
            }
        });
    }

    /**
     * The edit parts of a session's diagram file, made once: one per node, and a connection from
     * a requirement's node to the node of each element that one of its relations targets.
     */
    public static List<GraphicalEditPart> getEditParts(IFile diagram) {
        Resource resource = resourceOf(diagram);
        if (resource == null) {
            return new ArrayList<>();
        }
        // The parts are built once per diagram resource and kept in the static map for the life of
        // the program. Nodes or relations changed afterwards do not show here, unlike in an open
        // diagram editor, whose edit parts follow the model.
        return DIAGRAMS.computeIfAbsent(resource, r -> {
            Map<EObject, GraphicalEditPart> parts = new LinkedHashMap<>();
            for (EObject node : r.getContents()) {
                parts.put(((Node) node).getElement(), new GraphicalEditPart((Node) node));
            }
            parts.forEach((element, part) -> {
                if (element instanceof Requirement) {
                    for (AbstractRelation relation : ((Requirement) element).getOwnedRelations()) {
                        GraphicalEditPart target = parts.get(valueOf(relation, "target"));
                        if (target != null) {
                            new ConnectionEditPart(null, part, target);
                        }
                    }
                }
            });
            return new ArrayList<>(parts.values());
        });
    }

    public ISelection getSelection() {
        return viewer.getSelection();
    }

    @Override
    public void selectReveal(ISelection selection) {
        viewer.setSelection(selection, true);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    private Object first() {
        return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    private void rename() {
        if (!(first() instanceof EObject)) {
            return;
        }
        EObject object = (EObject) first();
        EStructuralFeature feature = object.eClass().getEStructuralFeature("name");
        if (feature == null) {
            feature = object.eClass().getEStructuralFeature("ReqIFText");
        }
        TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(object);
        if (feature == null || domain == null) {
            return;
        }
        InputDialog dialog = new InputDialog(getSite().getShell(), "Rename", "New " + feature.getName() + ":",
                String.valueOf(object.eGet(feature)), null);
        if (dialog.open() == Window.OK) {
            EStructuralFeature renamed = feature;
            domain.getCommandStack().execute(new RecordingCommand(domain, "Rename") {
                @Override
                protected void doExecute() {
                    object.eSet(renamed, dialog.getValue());
                }
            });
        }
    }

    private void save() {
        Object selected = first();
        Resource resource = selected instanceof EObject ? ((EObject) selected).eResource()
                : selected instanceof IFile ? resourceOf((IFile) selected) : null;
        if (resource == null) {
            return;
        }
        try {
            SessionManager.INSTANCE.getSession(resource.getContents().get(0)).save();
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            root.getFile(new Path(resource.getURI().toPlatformString(true))).getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (Exception e) {
            MessageDialog.openError(getSite().getShell(), "Save", String.valueOf(e));
        }
    }

    private static Resource resourceOf(IFile file) {
        for (Session session : SessionManager.INSTANCE.getSessions()) {
            for (Resource resource : session.getTransactionalEditingDomain().getResourceSet().getResources()) {
                if (resource.getURI().isPlatformResource()
                        && file.getFullPath().toString().equals(resource.getURI().toPlatformString(true))) {
                    return resource;
                }
            }
        }
        return null;
    }

    private static Object valueOf(EObject object, String feature) {
        EStructuralFeature f = object.eClass().getEStructuralFeature(feature);
        return f != null ? object.eGet(f) : null;
    }

    private static final class ContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            return ((IWorkspaceRoot) input).getProjects();
        }

        @Override
        public Object[] getChildren(Object parent) {
            try {
                if (parent instanceof IContainer) {
                    return ((IContainer) parent).members();
                }
                if (parent instanceof IFile && "aird".equals(((IFile) parent).getFileExtension())) {
                    return getEditParts((IFile) parent).toArray();
                }
                if (parent instanceof IFile) {
                    Resource resource = resourceOf((IFile) parent);
                    return resource != null ? resource.getContents().toArray() : new Object[0];
                }
                return ((EObject) parent).eContents().toArray();
            } catch (Exception e) {
                return new Object[0];
            }
        }

        @Override
        public Object getParent(Object element) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            if (element instanceof GraphicalEditPart) {
                element = ((GraphicalEditPart) element).getModel();
            }
            if (element instanceof EObject) {
                EObject object = (EObject) element;
                if (object.eContainer() != null) {
                    return object.eContainer();
                }
                return object.eResource() == null ? null : root.getFile(new Path(object.eResource().getURI().toPlatformString(true)));
            }
            IResource resource = (IResource) element;
            if (resource.getFullPath().segmentCount() <= 1) {
                return null;
            }
            if (resource.getFullPath().segmentCount() == 2) {
                return resource.getProject();
            }
            return resource.getProject().getFolder(resource.getFullPath().removeFirstSegments(1).removeLastSegments(1).toString());
        }

        @Override
        public boolean hasChildren(Object element) {
            return getChildren(element).length > 0;
        }
    }
}
