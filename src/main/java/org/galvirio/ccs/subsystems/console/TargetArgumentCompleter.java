package org.galvirio.ccs.subsystems.console;

import java.util.ArrayList;
import java.util.List;

import jline.console.completer.Completer;

/**
 * Here we do not care about a set of possible completions : we just ensure 
 * that the command is sent to the right pattern
 *
 */

public class TargetArgumentCompleter implements Completer {

    private ArrayList<String> targets = new ArrayList<String>();
    private String[] specialCmds;

    TargetArgumentCompleter(String[] specialCommands) {
        this.specialCmds = specialCommands;

    }

    public void addTarget(String target) {
        targets.add(target);
    }

    public void removeTarget(String target) {
        // Removes only the first occurrence, since addTarget accepts duplicates.
        targets.remove(target);
    }

    /**
     * Only lines starting with one of the special commands get candidates; each candidate is the
     * whole line, command plus target.
     */
    public int complete(String buffer, int cursor, List<CharSequence> candidates) {

        String targetStr = null;
        String internalBuffer = buffer.trim();
        String cmd = null;
        for (String specialCmd : specialCmds) {
            // The first matching command wins, so a command that is a prefix of another must come
            // after it in specialCmds.
            if (internalBuffer.startsWith(specialCmd)) {
                targetStr = internalBuffer.substring(specialCmd.length()).trim();
                // just try with the first command which is ok
                cmd = specialCmd;
                break;
            }
        }
        if (targetStr != null) {
            for (String target : targets) {
                // A target already typed in full is not offered again; an empty target part offers
                // every target.
                if (target.startsWith(targetStr) && !target.equals(targetStr)) {
                    candidates.add(cmd + ' ' + target);
                }
            }
        }
        // TODO if many completion candidates, display them
        return -1; // no matter what we answer here, completion starts at the begining       

    }
}
