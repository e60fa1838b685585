package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A code snippet of a guide step: the code in a monospaced font on a framed background the user can select from.
 */
public class CodeSnippetPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public CodeSnippetPanel(String text, boolean darkTheme) {
        super(new BorderLayout());
        JTextArea code = new JTextArea(text);
        code.setEditable(false);
        code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, code.getFont().getSize()));
        code.setBackground(darkTheme ? new Color(0x2b, 0x2b, 0x2b) : new Color(0xf5, 0xf5, 0xf5));
        code.setForeground(darkTheme ? new Color(0xa9, 0xb7, 0xc6) : Color.BLACK);
        code.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        setBorder(BorderFactory.createLineBorder(darkTheme ? Color.GRAY : Color.LIGHT_GRAY));
        add(code, BorderLayout.CENTER);
    }
}
