/*
 * Acts on a dialog button or list click, with the action picked by kind. The target object has to
 * match that kind, because each case casts it to its own type.
 */
package listeners;

import android.content.DialogInterface;

import app.ui.actions.ScanDetailsTask;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

/**
 * Dialog choice handler, by kind: 2 = scan details "delete" confirmed (target the
 * ScanDetailsFragment), 4 = single-choice list, stores the checked index in target[0] (an int[]).
 */
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ChoiceListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
                // The task runs on its own new thread, so it never runs on the thread that
                // delivered the click.
                new Thread(new ScanDetailsTask((ScanDetailsFragment) target, 2)).start();
                return;
            case 4:
                ((int[]) target)[0] = which;
                return;
        }
    }
}
