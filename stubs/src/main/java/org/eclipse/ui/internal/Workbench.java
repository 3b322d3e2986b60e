/*
 * A stand-in for the Eclipse workbench (one window with one page): the model explorer on the left,
 * the views in tabs on the right, a Coreqt menu with one item per command and a Window menu with
 * one item per view, all read from the plug-in's plugin.xml on the class path. A command item
 * calls its handler with the explorer's selection, the shell and the active part; the start-up
 * classes run off the UI thread as Eclipse runs them.
 */
package org.eclipse.ui.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonNavigator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One object serves as workbench, window, page and shared images, so getActiveWorkbenchWindow,
 * getActivePage and getSharedImages all return this. Eclipse keeps these as separate objects.
 */
public class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage, ISharedImages {

    public static final String EXPLORER_ID = "capella.project.explorer";

    private static Workbench instance;

    private final Display display;
    private final Shell shell;
    private final CTabFolder folder;
    private final Element plugin;
    private final CommonNavigator explorer = new CommonNavigator();
    private final List<ViewReference> views = new ArrayList<>();
    private final List<ISelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private IWorkbenchPart activePart;

    public static Workbench getInstance() {
        return instance;
    }

    /** Creates the window with its explorer and menus (not yet opened). */
    public static synchronized Workbench create(Display display) {
        instance = new Workbench(display);
        return instance;
    }

    private Workbench(Display display) {
        this.display = display;
        try {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(Workbench.class.getResourceAsStream("/plugin.xml")).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("plugin.xml could not be read", e);
        }
        shell = new Shell(display);
        shell.setText("Capella (stand-in) - Coreqt");
        shell.setLayout(new FillLayout());
        shell.setSize(1300, 800);
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        Composite left = new Composite(sash, SWT.NONE);
        left.setLayout(new FillLayout());
        folder = new CTabFolder(sash, SWT.BORDER);
        // The active part changes only when a tab is selected or a tab view is activated. Unlike
        // in Eclipse, clicking the explorer never makes it active, so a command run from the
        // explorer gets the last active tab as activePart, or none.
        folder.addListener(SWT.Selection, e -> activePart = ((ViewReference) e.item.getData()).part);
        sash.setWeights(25, 75);
        ViewReference ref = new ViewReference(EXPLORER_ID, null, explorer);
        explorer.init(new Site(explorer, null));
        explorer.createPartControl(left);
        views.add(ref);
        createMenus();
    }

    private void createMenus() {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Menu coreqt = submenu(bar, "Coreqt");
        for (Element item : elements("command")) {
            String commandId = item.getAttribute("commandId");
            if (!commandId.isEmpty()) {
                String handlerClass = find("handler", "commandId", commandId).getAttribute("class");
                item(coreqt, find("command", "id", commandId).getAttribute("name"), () -> execute(handlerClass));
            }
        }
        Menu window = submenu(bar, "Window");
        for (Element view : elements("view")) {
            item(window, view.getAttribute("name"), () -> showView(view.getAttribute("id")));
        }
    }

    private static Menu submenu(Menu bar, String text) {
        MenuItem item = new MenuItem(bar, SWT.CASCADE);
        item.setText(text);
        Menu menu = new Menu(item);
        item.setMenu(menu);
        return menu;
    }

    private void item(Menu menu, String text, Action action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            try {
                action.run();
            } catch (Exception ex) {
                ex.printStackTrace();
                MessageDialog.openError(shell, text, String.valueOf(ex));
            }
        });
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * A new handler object is made on every click and run without checking isEnabled or
     * enabledWhen. Its selection is always the explorer's. Eclipse reuses the contributed handler,
     * checks those conditions and passes the active part's selection.
     */
    private void execute(String handlerClass) throws Exception {
        ((IHandler) newInstance(handlerClass)).execute(createEvent(explorer.getSelection()));
    }

    /** The event a command gets: the selection, the active shell and the active part. */
    public ExecutionEvent createEvent(ISelection selection) {
        EvaluationContext context = new EvaluationContext(null, selection);
        context.addVariable("selection", selection);
        context.addVariable("activeShell", shell);
        if (activePart != null) {
            context.addVariable("activePart", activePart);
        }
        return new ExecutionEvent(null, new java.util.HashMap<>(), null, context);
    }

    /** Opens the window and runs the start-up classes off the UI thread. */
    public void open() {
        shell.open();
        for (Element startup : elements("startup")) {
            Thread thread = new Thread(() -> ((IStartup) newInstance(startup.getAttribute("class"))).earlyStartup(), "startup");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private List<Element> elements(String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = plugin.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private Element find(String tag, String attribute, String value) {
        for (Element element : elements(tag)) {
            if (element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CommonNavigator getExplorer() {
        return explorer;
    }

    // IWorkbench, IWorkbenchWindow, ISharedImages

    @Override
    public IWorkbenchWindow getActiveWorkbenchWindow() {
        return this;
    }

    @Override
    public Display getDisplay() {
        return display;
    }

    @Override
    public ISharedImages getSharedImages() {
        return this;
    }

    /**
     * symbolicName is ignored: every name gets the system information icon, whereas Eclipse
     * returns the image registered for that name.
     */
    @Override
    public ImageDescriptor getImageDescriptor(String symbolicName) {
        return ImageDescriptor.createFromImage(display.getSystemImage(SWT.ICON_INFORMATION));
    }

    @Override
    public Shell getShell() {
        return shell;
    }

    @Override
    public IWorkbenchPage getActivePage() {
        return this;
    }

    // IWorkbenchPage

    @Override
    public IViewPart showView(String viewId) throws PartInitException {
        return showView(viewId, null, VIEW_ACTIVATE);
    }

    @Override
    public IViewPart showView(String viewId, String secondaryId, int mode) throws PartInitException {
        for (ViewReference ref : views) {
            if (ref.id.equals(viewId) && Objects.equals(ref.secondaryId, secondaryId)) {
                activate(ref);
                return ref.part;
            }
        }
        Element descriptor = find("view", "id", viewId);
        if (descriptor == null || (secondaryId != null && !"true".equals(descriptor.getAttribute("allowMultiple")))) {
            throw new PartInitException("No view registered for " + viewId);
        }
        IViewPart part = (IViewPart) newInstance(descriptor.getAttribute("class"));
        CTabItem item = new CTabItem(folder, SWT.CLOSE);
        item.setText(descriptor.getAttribute("name"));
        Composite page = new Composite(folder, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        page.setLayout(layout);
        ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
        toolBar.createControl(page).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Composite content = new Composite(page, SWT.NONE);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        content.setLayout(new FillLayout());
        item.setControl(page);
        ViewReference ref = new ViewReference(viewId, secondaryId, part);
        item.setData(ref);
        part.init(new Site(part, toolBar));
        part.addPropertyListener((source, propId) -> item.setText(part.getPartName()));
        part.createPartControl(content);
        toolBar.update(true);
        page.layout(true, true);
        views.add(ref);
        ref.item = item;
        item.addDisposeListener(e -> {
            views.remove(ref);
            if (activePart == part) {
                activePart = null;
            }
            part.dispose();
            page.dispose();
        });
        activate(ref);
        return part;
    }

    private void activate(ViewReference ref) {
        if (ref.item != null) {
            folder.setSelection(ref.item);
            activePart = ref.part;
        }
        ref.part.setFocus();
    }

    @Override
    public IViewPart findView(String viewId) {
        for (ViewReference ref : views) {
            if (ref.id.equals(viewId) && ref.secondaryId == null) {
                return ref.part;
            }
        }
        return null;
    }

    @Override
    public IViewReference[] getViewReferences() {
        return views.toArray(new IViewReference[0]);
    }

    @Override
    public void addSelectionListener(ISelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void removeSelectionListener(ISelectionListener listener) {
        selectionListeners.remove(listener);
    }

    private static final class ViewReference implements IViewReference {

        private final String id;
        private final String secondaryId;
        private final IViewPart part;
        private CTabItem item;

        ViewReference(String id, String secondaryId, IViewPart part) {
            this.id = id;
            this.secondaryId = secondaryId;
            this.part = part;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public IViewPart getView(boolean restore) {
            return part;
        }
    }

    private final class Site implements IViewSite, IActionBars {

        private final IWorkbenchPart part;
        private final IToolBarManager toolBar;
        private ISelectionProvider selectionProvider;

        Site(IWorkbenchPart part, IToolBarManager toolBar) {
            this.part = part;
            this.toolBar = toolBar;
        }

        @Override
        public IWorkbenchPage getPage() {
            return Workbench.this;
        }

        @Override
        public Shell getShell() {
            return shell;
        }

        @Override
        public ISelectionProvider getSelectionProvider() {
            return selectionProvider;
        }

        /**
         * Every change of this provider reaches the page's selection listeners whether or not the
         * part is active, while Eclipse forwards only the active part's selection. A null provider
         * throws here.
         */
        @Override
        public void setSelectionProvider(ISelectionProvider provider) {
            selectionProvider = provider;
            provider.addSelectionChangedListener(e -> {
                for (ISelectionListener listener : selectionListeners) {
                    listener.selectionChanged(part, e.getSelection());
                }
            });
        }

        /**
         * This stub does nothing here, while Eclipse registers the menu so that other plug-ins can
         * contribute to it.
         */
        @Override
        public void registerContextMenu(MenuManager menuManager, ISelectionProvider provider) {
        }

        @Override
        public IActionBars getActionBars() {
            return this;
        }

        @Override
        public IToolBarManager getToolBarManager() {
            return toolBar;
        }
    }
}
