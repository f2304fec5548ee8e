// Stand-in for Firebase Authentication (phone sign-in): the result type of a sign-in. The app only
// checks whether the sign-in task succeeded, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
