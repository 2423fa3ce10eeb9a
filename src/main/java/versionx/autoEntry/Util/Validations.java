package versionx.autoEntry.Util;

/**
 * Input checks.
 */
public class Validations {

    /**
     * True when the text is made of digits only and has exactly the given length.
     */
    public static boolean isNumberValid(String text, int length) {
        return text != null && text.length() == length && text.matches("[0-9]+");
    }
}
