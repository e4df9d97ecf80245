/*
 * Declares one abstract method that takes an object together with a ResumeCallback.
 */
package app.lifecycle;

import app.async.ResumeCallback;

public abstract class Visitor {
    public abstract void accept(Object obj, ResumeCallback callback);
}
