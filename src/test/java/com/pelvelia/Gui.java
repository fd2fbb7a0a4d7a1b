package com.pelvelia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's modal dialogs from a second thread, as a user would.
 */
public final class Gui {

    /** The messages of the option panes answered so far. */
    public static final List<String> messages = new ArrayList<String>();

    /** While set, option panes are closed with their window's close button instead of answered. */
    public static volatile boolean close;

    private static Thread answerer;

    /**
     * Once a window of the type shows, runs the action on it on the event thread. Each answer
     * waits a pause first: a modal dialog hidden the moment it shows can leave the thread that
     * showed it blocked.
     */
    public static <T extends Window> void when(final Class<T> type, final Consumer<T> action) {
        daemon(() -> {
            // 1200 tries 50 ms apart, about a minute; after that the watcher gives up without a
            // word.
            for (int i = 0; i < 1200; i++) {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isShowing()) {
                        pause();
                        // The action runs on the event thread, where Swing components must be
                        // touched.
                        SwingUtilities.invokeLater(() -> action.accept(type.cast(w)));
                        return;
                    }
                pause();
            }
        });
    }

    /** Once a file chooser shows, chooses the file in it. */
    public static void choose(final File file) {
        daemon(() -> {
            for (int i = 0; i < 1200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        for (JFileChooser chooser : all((JDialog) w, JFileChooser.class)) {
                            pause();
                            SwingUtilities.invokeLater(() -> {
                                chooser.setSelectedFile(file);
                                chooser.approveSelection();
                            });
                            return;
                        }
                pause();
            }
        });
    }

    /**
     * From now on every option pane that shows is answered with its first choice (OK or Yes),
     * and its message kept.
     */
    public static synchronized void answerOptionPanes() {
        // One answerer thread serves all callers; later calls do nothing.
        if (answerer != null)
            return;
        answerer = daemon(() -> {
            while (true) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        for (JOptionPane pane : all((JDialog) w, JOptionPane.class)) {
                            pause();
                            SwingUtilities.invokeLater(() -> {
                                // The loop sees a pane again every 50 ms until it closes; a pane
                                // that already has a value is skipped, so its message is not kept
                                // twice.
                                if (pane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
                                    return;
                                synchronized (messages) {
                                    messages.add(text(pane.getMessage()));
                                }
                                if (close) {
                                    // Sends the close event a window's close box would.
                                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                                    return;
                                }
                                Object[] options = pane.getOptions();
                                // A pane with no custom options gets YES_OPTION, the same value as
                                // OK_OPTION, so OK/Cancel panes take OK.
                                pane.setValue(options != null ? options[0] : JOptionPane.YES_OPTION);
                            });
                        }
                pause();
            }
        });
    }

    public static String lastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    private static String text(Object message) {
        if (message instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            // Each part of an array message is followed by a space.
            for (Object o : (Object[]) message)
                sb.append(o).append(' ');
            return sb.toString();
        }
        return String.valueOf(message);
    }

    /** The components of the type below the container, in layout order. */
    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            // A matching container is searched as well, so nested matches come after it.
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    /** The button whose text starts with the text. */
    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (b.getText() != null && b.getText().startsWith(text))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon, so watchers left waiting do not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt ends the watcher thread with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
