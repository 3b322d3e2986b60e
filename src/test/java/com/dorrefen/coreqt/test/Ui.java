/*
 * Test helper for the jobs that run in the workbench: creates the host's window as the launcher
 * does, builds the ExecutionEvent the host gives a command, and answers the dialogs a job opens.
 * A dialog blocks in open(), so it is answered from a Display.timerExec callback: the callback
 * waits for a shell whose title starts with the expected text, records the texts it shows, runs
 * an optional action on it and presses the named button (or closes it). Answers are taken in
 * the order they were queued.
 */
package com.dorrefen.coreqt.test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

public final class Ui {

    private static final Deque<Answer> ANSWERS = new ArrayDeque<>();
    private static boolean polling;

    /** What one answered dialog showed. */
    public static final class Answer {
        final String title;
        final String button;
        final Consumer<Shell> action;
        public final List<String> texts = new ArrayList<>();
        public boolean shown;

        Answer(String title, String button, Consumer<Shell> action) {
            this.title = title;
            this.button = button;
            this.action = action;
        }

        public String all() {
            return String.join("\n", texts);
        }
    }

    private Ui() {
    }

    /** The host's window, created once per test JVM. */
    public static Workbench workbench() {
        if (Workbench.getInstance() == null) {
            TestWorkspace.init();
            Workbench.create(Display.getDefault()).getShell().open();
        }
        return Workbench.getInstance();
    }

    /** Clears the window's views and opens the sample model in the project, shown in the explorer. */
    public static Session openSample(IProject project) throws Exception {
        workbench();
        closeViews();
        Session session = TestWorkspace.openSample(project);
        flush(0);
        return session;
    }

    /** Closes every view tab the earlier tests of this JVM left open. */
    public static void closeViews() {
        CTabFolder folder = find(workbench().getShell(), CTabFolder.class, f -> true);
        for (CTabItem item : folder.getItems()) {
            item.dispose();
        }
    }

    /** The texts shown by the first table whose first column has the given title. */
    public static List<String> rows(String firstColumn) {
        Table table = find(workbench().getShell(), Table.class,
                t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals(firstColumn));
        List<String> texts = new ArrayList<>();
        collect(table, texts);
        return texts;
    }

    /** Selects the combo item and tells the listeners, as a user's choice does. */
    public static void choose(Combo combo, String item) {
        combo.select(java.util.Arrays.asList(combo.getItems()).indexOf(item));
        combo.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
    }

    /** The event the host builds for a command run on the given selection. */
    public static ExecutionEvent event(Object... selected) {
        return workbench().createEvent(new StructuredSelection(selected));
    }

    /** Answers the next dialog titled title... by pressing button (null: close it). */
    public static Answer answer(String title, String button) {
        return answer(title, button, null);
    }

    public static Answer answer(String title, String button, Consumer<Shell> action) {
        Answer answer = new Answer(title, button, action);
        ANSWERS.add(answer);
        if (!polling) {
            polling = true;
            Display.getDefault().timerExec(50, Ui::poll);
        }
        return answer;
    }

    private static void poll() {
        Answer answer = ANSWERS.peek();
        if (answer == null) {
            polling = false;
            return;
        }
        Display display = Display.getDefault();
        // Scheduled first, so dialogs that the answer's action opens are answered too
        display.timerExec(50, Ui::poll);
        Shell[] shells = display.getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            Shell shell = shells[i];
            if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof Window
                    && shell != Workbench.getInstance().getShell() && shell.getText().startsWith(answer.title)) {
                ANSWERS.poll();
                answer.shown = true;
                if (answer.action != null) {
                    answer.action.accept(shell);
                }
                collect(shell, answer.texts);
                if (answer.button == null) {
                    shell.close();
                } else {
                    press(shell, answer.button);
                }
                return;
            }
        }
    }

    /** Every text a control tree shows: labels, text fields, combos and table cells. */
    public static void collect(Control control, List<String> texts) {
        if (control instanceof Label) {
            texts.add(((Label) control).getText());
        } else if (control instanceof Text) {
            texts.add(((Text) control).getText());
        } else if (control instanceof Combo) {
            texts.add(((Combo) control).getText());
        } else if (control instanceof Table) {
            for (TableItem item : ((Table) control).getItems()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < Math.max(1, ((Table) control).getColumnCount()); i++) {
                    row.append(item.getText(i)).append('|');
                }
                texts.add(row.toString());
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, texts);
            }
        }
    }

    /** Presses the button whose label (without mnemonic) is text. */
    public static void press(Composite parent, String text) {
        Button button = find(parent, Button.class, b -> b.getText().replace("&", "").equals(text));
        button.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
    }

    /** The first control of the given type that matches. */
    public static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the events queued so far, and the timers due within the given time. */
    public static void flush(long millis) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        do {
            while (display.readAndDispatch()) {
                // run everything queued
            }
        } while (System.currentTimeMillis() < end && sleep());
    }

    private static boolean sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
