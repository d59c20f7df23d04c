/*
 * Holds the six password limits given to its constructor and tests a password against them in a
 * fixed order, length before character classes.
 */
package me.solrora.peyajauth.policy;

/**
 * The password rules of config.yml password.*. A check gives the messages.yml key of the first
 * rule broken, or null when the password passes.
 */
public class PasswordPolicy {

    private final int minLength;
    private final int maxLength;
    private final boolean requireNumber;
    private final boolean requireUppercase;
    private final boolean requireLowercase;
    private final boolean requireSymbol;

    public PasswordPolicy(int minLength, int maxLength, boolean requireNumber, boolean requireUppercase,
                          boolean requireLowercase, boolean requireSymbol) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.requireNumber = requireNumber;
        this.requireUppercase = requireUppercase;
        this.requireLowercase = requireLowercase;
        this.requireSymbol = requireSymbol;
    }

    /**
     * Checks stop at the first failure: with minLength 8 and requireNumber on, "abc" gives
     * password-too-short, not password-require-number. A symbol is any character that is neither
     * letter nor digit, so a space counts. The password must not be null, since its length is read
     * first.
     */
    public String validate(String password) {
        if (password.length() < minLength) return "validation.password-too-short";
        if (password.length() > maxLength) return "validation.password-too-long";
        if (requireNumber && password.chars().noneMatch(Character::isDigit)) return "validation.password-require-number";
        if (requireUppercase && password.chars().noneMatch(Character::isUpperCase)) return "validation.password-require-uppercase";
        if (requireLowercase && password.chars().noneMatch(Character::isLowerCase)) return "validation.password-require-lowercase";
        if (requireSymbol && password.chars().allMatch(Character::isLetterOrDigit)) return "validation.password-require-symbol";
        return null;
    }
}
