/*
 * Base of the window tests: opens a new frame before each test, closes it after, and offers
 * helpers that touch Swing only on the event thread through invokeAndWait. Components are found by
 * name or by type with a depth-first search, taking the first match. await polls a probe on the
 * event thread every 50 ms until it returns something not null, and fails after 200 tries. The
 * dialog helpers expect the dialog to have been opened with clickLater, so the test thread is
 * still free to look for it.
 */
package jrex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window as a user would: each test gets a frame from main, components are found by
 * the names that setName gives them, and modal dialogs are worked from the test thread while the
 * click that opened them waits on the event thread.
 */
abstract class WindowTest
{

    protected JRexFrame frame;

    /**
     * JUnit gives each test a new temporary directory.
     */
    @TempDir
    protected Path dir;

    @BeforeEach
    void open() throws Exception
    {
        frame = start();
    }

    @AfterEach
    void close() throws Exception
    {
        run(frame::dispose);
    }

    /**
     * Gives null when no component has the name; the cast is unchecked, so a wrong type fails only
     * where the result is used.
     */
    protected <T extends Component> T c(String name)
    {
        return find(frame, name);
    }

    protected void set(String field, String text) throws Exception
    {
        run(() -> ((JTextComponent) c(field)).setText(text));
    }

    protected String text(String field) throws Exception
    {
        return onEdt(() -> ((JTextComponent) c(field)).getText());
    }

    static JRexFrame start(String... args) throws Exception
    {
        // Windows that already exist are noted first, so an earlier frame can't be taken for the
        // new one.
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        JRexFrame.main(args);
        // The frame may show after main returns, so it is polled for.
        return (JRexFrame) await(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof JRexFrame && w.isShowing() && !before.contains(w))
            .findFirst().orElse(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, String name)
    {
        // The root itself is not checked, only what it holds, searched depth first in component
        // order.
        for (Component c : root.getComponents())
        {
            if (name.equals(c.getName()))
            {
                return (T) c;
            }
            if (c instanceof Container)
            {
                T found = find((Container) c, name);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the call on the event thread and throws any exception it raised again on the test
     * thread; an Error is not caught here and comes out of invokeAndWait wrapped instead.
     */
    static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(call.call());
            } catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }

    static void run(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    static void click(AbstractButton button) throws Exception
    {
        run(button::doClick);
    }

    /** For a button that opens a modal dialog: the click waits on the event thread. */
    static void clickLater(AbstractButton button)
    {
        // Does not wait: if the click opens a modal dialog, waiting would last until that dialog
        // closes.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Matches a showing dialog that is of the given type or holds a component of it, such as the
     * dialog that holds a JFileChooser.
     */
    static JDialog awaitDialog(Class<? extends Component> holding) throws Exception
    {
        return (JDialog) await(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof JDialog && w.isShowing()
                && (holding.isInstance(w) || find((Container) w, holding) != null))
            .findFirst().orElse(null));
    }

    static void chooseFile(File file) throws Exception
    {
        // Picks the file and approves it, as a user pressing the approve button would.
        JFileChooser chooser = find(awaitDialog(JFileChooser.class), JFileChooser.class);
        run(() ->
        {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static JOptionPane answer(Object value) throws Exception
    {
        JOptionPane pane = find(awaitDialog(JOptionPane.class), JOptionPane.class);
        // Setting a value on the pane closes its dialog and makes that value the answer.
        run(() -> pane.setValue(value));
        return pane;
    }

    private static <T extends Component> T find(Container root, Class<T> type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
            {
                return type.cast(c);
            }
            if (c instanceof Container)
            {
                T found = find((Container) c, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object await(Callable<Object> probe) throws Exception
    {
        // 200 tries, 50 ms apart, give the 10 seconds named in the failure message.
        for (int i = 0; i < 200; i++)
        {
            Object found = onEdt(probe);
            if (found != null)
            {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing appeared in 10 seconds");
    }
}
