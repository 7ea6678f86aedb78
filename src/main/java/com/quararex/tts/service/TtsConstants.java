/*
 * Groups public static strings that other classes read by name: four status labels, two action
 * names and one settings key. None of the fields is final.
 */
package com.quararex.tts.service;

public final class TtsConstants {

    public static String speakBeginStatus = "Status_Speak_Begin";

    public static String speakFinishStatus = "Status_Speak_Finish";

    public static String stoppedByPhoneStatus = "Status_Stopped_By_Phone";

    public static String stoppedManuallyStatus = "Status_Stopped_Manually";

    /**
     * Action names are namespaced strings, so they sit apart from the shorter status labels above.
     */
    public static String installOkAction = "com.quararex.message.installok";

    public static String installFailAction = "com.quararex.message.installfail";

    public static String allowSpeakDuringRingingKey = "Allow_Speak_During_Ringing";

}
