// Stand-in for Firebase Authentication (not served here): accounts kept in memory for the process.
// Every call is done when it returns (finished Tasks); auth state listeners run at once, on the calling thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> sentEmails = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;
    private volatile boolean mailOffline;

    /**
     * This returns the same instance whether or not a FirebaseApp was set up, unlike the real
     * FirebaseAuth.getInstance, which throws IllegalStateException while the default FirebaseApp
     * is not initialized.
     */
    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /** Called once now with the current state, then on every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            FirebaseUser user = new FirebaseUser(newUid(), false);
            setEmail(user, email, password);
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            FirebaseUser user = known(email);
            if (!user.password.equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "Wrong password.");
            }
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** A signed-in anonymous user is kept; otherwise a new anonymous account signs in. */
    public synchronized Task<AuthResult> signInAnonymously() {
        FirebaseUser user = currentUser;
        return user != null && user.anonymous ? Tasks.forResult(new AuthResult())
            : signIn(new FirebaseUser(newUid(), true));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        try {
            sentEmails.add("reset:" + known(email).email);
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    /** Stand-in control: what following the link of the verification mail does (the session sees it after reload). */
    public synchronized void markEmailVerified(String email) {
        FirebaseUser user = byEmail.get(key(email));
        if (user == null) throw new IllegalArgumentException("No account for " + email);
        user.verified = true;
    }

    /** Stand-in control: the mails "sent" so far, each "verify:EMAIL" or "reset:EMAIL". */
    public List<String> getSentEmails() { return List.copyOf(sentEmails); }

    /** Stand-in control: while true, verification mails fail as without network (FirebaseNetworkException). */
    public void setMailOffline(boolean offline) { mailOffline = offline; }

    /** Stand-in control (tests): forgets every account and sent mail, sends mail again and signs out; listeners stay. */
    public synchronized void reset() {
        byEmail.clear();
        sentEmails.clear();
        mailOffline = false;
        signOut();
    }

    synchronized Task<Void> sendVerification(FirebaseUser user) {
        if (user.email == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_EMAIL", "The account has no email."));
        }
        if (mailOffline) return Tasks.forException(new FirebaseNetworkException("The mail service can't be reached."));
        sentEmails.add("verify:" + user.email);
        return Tasks.forResult(null);
    }

    /** Gives the (anonymous) account an email and password; its uid stays. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        try {
            setEmail(user, credential.email, credential.password);
            user.anonymous = false;
            return Tasks.forResult(new AuthResult());
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    private void setEmail(FirebaseUser user, String email, String password) throws FirebaseAuthException {
        checkFormat(email);
        if (password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "Password under 6 characters.");
        }
        if (byEmail.containsKey(key(email))) {
            throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "Email used by another account.");
        }
        user.email = key(email);
        user.password = password;
        user.verified = user.emailVerified = false;
        byEmail.put(user.email, user);
    }

    private FirebaseUser known(String email) throws FirebaseAuthException {
        checkFormat(email);
        FirebaseUser user = byEmail.get(key(email));
        if (user == null) throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account with that email.");
        return user;
    }

    private static void checkFormat(String email) throws FirebaseAuthException {
        if (!EMAIL.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "Malformed email.");
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        user.emailVerified = user.verified;
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult());
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }

    private static String key(String email) { return email.toLowerCase(Locale.ROOT); }

    private static String newUid() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return uid.toString();
    }
}
