package me.solrora.peyajauth.password;

import com.password4j.Argon2Function;
import com.password4j.BcryptFunction;
import com.password4j.Password;
import com.password4j.types.Argon2;
import com.password4j.types.Bcrypt;

/**
 * Hashes passwords with Argon2 or BCrypt (security.* in config.yml). Hashes describe themselves,
 * so a stored hash of either kind is checked whatever the current algorithm is. Hashing is slow on
 * purpose: call it off the main thread.
 */
public class PasswordHasher {

    /** Written as the hash of accounts made by /auth premium or premium auto-login; it never matches. */
    public static final String PREMIUM_BYPASS = "PREMIUM_BYPASS";

    private final boolean bcrypt;
    private final Argon2Function argon2Function;
    private final BcryptFunction bcryptFunction;

    public PasswordHasher(String algorithm, int argon2Memory, int argon2Iterations, int argon2Parallelism,
                          String argon2Type, int bcryptRounds) {
        this.bcrypt = "bcrypt".equalsIgnoreCase(algorithm);
        Argon2 type = switch (argon2Type == null ? "id" : argon2Type.toLowerCase()) {
            case "i" -> Argon2.I;
            case "d" -> Argon2.D;
            default -> Argon2.ID;
        };
        this.argon2Function = Argon2Function.getInstance(argon2Memory, argon2Iterations, argon2Parallelism, 32, type);
        this.bcryptFunction = BcryptFunction.getInstance(Bcrypt.B, bcryptRounds);
    }

    public String hash(String password) {
        return Password.hash(password).with(bcrypt ? bcryptFunction : argon2Function).getResult();
    }

    public boolean verify(String password, String hash) {
        if (password == null || hash == null || PREMIUM_BYPASS.equals(hash)) return false;
        try {
            if (hash.startsWith("$argon2")) {
                return Password.check(password, hash).with(Argon2Function.getInstanceFromHash(hash));
            }
            if (hash.startsWith("$2")) {
                return Password.check(password, hash).with(BcryptFunction.getInstanceFromHash(hash));
            }
        } catch (RuntimeException e) {
            // A malformed stored hash matches nothing.
            return false;
        }
        return false;
    }
}
