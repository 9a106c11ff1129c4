package com.obroro.recording.api.enums;

public enum EActions {

    VIEW_LIST, VIEW_RECORD, PLAY, DOWNLOAD, EXPORT;

    public static EActions getEnum(String act_str){
        EActions action = null;
        if(act_str != null){
            for (EActions list_actions: EActions.values()) {
                if(list_actions.toString().equalsIgnoreCase(act_str)) {
                    action = list_actions;
                    break;
                }
            }
        }
        return action;
    }
}
