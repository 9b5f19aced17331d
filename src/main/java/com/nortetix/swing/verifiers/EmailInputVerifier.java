/*
 * Swing input verifier that accepts a text component only when its trimmed text matches an email
 * pattern.
 */
package com.nortetix.swing.verifiers;

import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Accepts a text field whose text is an email address (name@domain.tld).
 */
public class EmailInputVerifier extends InputVerifier {

    /**
     * The pattern requires one @, domain labels that start and end with a letter or digit, and a
     * final label of at least two letters.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    public static boolean validateEmail(@Nullable String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    @Override
    public boolean verify(JComponent input) {
        // Components that are not text components always fail. validateEmail itself does not trim.
        return input instanceof JTextComponent text && validateEmail(text.getText().trim());
    }
}
