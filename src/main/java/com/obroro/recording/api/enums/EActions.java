/*
 * Lists the kinds of user action that are recorded and finds a constant by its name regardless of
 * case.
 */
package com.obroro.recording.api.enums;

public enum EActions {

    VIEW_LIST, VIEW_RECORD, PLAY, DOWNLOAD, EXPORT;

    /**
     * Compares each constant's name while ignoring case, so "play" gives PLAY. A null or unmatched
     * name returns null rather than throwing as valueOf would.
     */
    public static EActions getEnum(String name){
        EActions action = null;
        if(name != null){
            for (EActions value: EActions.values()) {
                if(value.toString().equalsIgnoreCase(name)) {
                    action = value;
                    break;
                }
            }
        }
        return action;
    }
}
