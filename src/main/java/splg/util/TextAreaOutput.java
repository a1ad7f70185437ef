/*
 * Sends log text to a Swing text area.
 */
package splg.util;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import splg.logoutput.Output;

public class TextAreaOutput implements Output {
    private JTextArea textArea;

    public TextAreaOutput(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public void append(String text) {
        // invokeLater runs the update on the Swing event thread, so append may be called from any
        // thread and texts appear in posting order; each call rewrites the whole text with the new
        // line and a CRLF added.
        SwingUtilities.invokeLater(() -> {
            textArea.setText(textArea.getText() + text + "\r\n");
        });
    }

    @Override
    public void append_(String text) {
        SwingUtilities.invokeLater(() -> {
            textArea.setText(textArea.getText() + text);
        });
    }

    @Override
    public void close() {
    }
}
