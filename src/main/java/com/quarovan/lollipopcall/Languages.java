/*
 * Holds the app's display strings as public static String fields, one nested class per language,
 * read directly as Languages.English.theme with no lookup or locale switching. English carries the
 * full key set, including the fifteen theme names and the settings-row captions; the other five
 * classes share one smaller set of seventeen keys. The fields are not final, so an assignment
 * anywhere in the process changes the text for every later reader.
 */
package com.quarovan.lollipopcall;

public class Languages {

    /**
     * MainActivity and SettingsAdapter take all of their Languages strings from this class.
     */
    public static class English {

        static public String incomingCall = "Incoming call";
        /**
         * Holds REJECT where the other five classes hold DISMISS for the same key.
         */
        static public String dismissCall = "REJECT";
        static public String answerCall = "ANSWER";
        static public String muteCall = "MUTE";
        static public String endCall = "END CALL";
        static public String speaker = "SPEAKER";
        static public String phone = "PHONE";
        /**
         * theme, preview, homedisable, position, language, rateApp, feedback and contact become
         * the eight row titles in SettingsAdapter, which sets their order in its own array, so
         * reordering the fields here changes nothing on screen.
         */
        static public String theme = "Theme";
        static public String preview = "Preview";
        static public String homedisable = "Disable on Home";
        static public String position = "Position";
        static public String language = "Language";
        static public String selectedLang = "English";
        static public String rateApp = "Rate App";
        static public String feedback = "Feedback";
        static public String contact = "Contact Us";
        /**
         * rate and feedbackapp are the subtitles under the rate and feedback rows.
         */
        static public String rate = "Rate app on Play Store";
        static public String feedbackapp = "Give feedback about app";
        /**
         * One shared subtitle for the three locked rows at indices 2, 3 and 4.
         */
        static public String positionsub = "Download full version to unlock this feature";


        /**
         * The fifteen names from light to teal appear in this order in both MainActivity theme
         * arrays, and index i there selects the i-th colour set. The chosen name is stored as the
         * themeName pref and shown under the theme row.
         */
        static public String light = "Light";
        static public String dark = "Dark";
        static public String amber = "Amber";
        static public String bluegrey = "Blue Grey";
        static public String brown = "Brown";
        static public String cyan = "Cyan";
        static public String deeporange = "Deep Orange";
        static public String deeppurple = "Deep Purple";
        static public String green = "Green";
        static public String indigo = "Indigo";
        static public String lightblue = "Light Blue";
        static public String lime = "Lime";
        static public String pink = "Pink";
        static public String purple = "Purple";
        static public String teal = "Teal";
        static public String cancel = "Cancel";
        static public String positionCaller = "Drag the banner to set position";
    }

 /**
  * Seventeen keys from English: it lacks homedisable, position, positionsub, cancel,
  * positionCaller and every theme name except light. Code that reads a field such as
  * Languages.English.amber would not compile if switched to this class.
  */
 public static class Espanol {
     /**
      * Each value here equals the value of the same field in Deutsch, Francais, Italiano and
      * Magyar.
      */
     static public String incomingCall = "Incoming call";
     static public String dismissCall = "DISMISS";
     static public String answerCall = "ANSWER";
     static public String muteCall = "MUTE";
     static public String endCall = "END CALL";
     static public String speaker = "SPEAKER";
     static public String phone = "PHONE";
     static public String theme = "Theme";
     static public String preview = "Preview";
     static public String language = "Language";
     static public String selectedLang = "English";
     static public String rateApp = "Rate App";
     static public String feedback = "Feedback";
     static public String contact = "Contact Us";
     static public String light = "Light";
     static public String rate = "Rate app on Play Strore";
     static public String feedbackapp = "Give feedback about app";

 }

    /**
     * Same key subset as Espanol; a key added to English needs adding here before code can
     * reference it.
     */
    public static class Deutsch {

        static public String incomingCall = "Incoming call";
        static public String dismissCall = "DISMISS";
        static public String answerCall = "ANSWER";
        static public String muteCall = "MUTE";
        static public String endCall = "END CALL";
        static public String speaker = "SPEAKER";
        static public String phone = "PHONE";
        static public String theme = "Theme";
        static public String preview = "Preview";
        static public String language = "Language";
        static public String selectedLang = "English";
        static public String rateApp = "Rate App";
        static public String feedback = "Feedback";
        static public String contact = "Contact Us";
        static public String light = "Light";
        static public String rate = "Rate app on Play Strore";
        static public String feedbackapp = "Give feedback about app";

    }

    /**
     * Same key subset as Espanol.
     */
    public static class Francais {

        /**
         * Field names and their order match Espanol, so comparing the two classes line by line
         * shows only changed text.
         */
        static public String incomingCall = "Incoming call";
        static public String dismissCall = "DISMISS";
        static public String answerCall = "ANSWER";
        static public String muteCall = "MUTE";
        static public String endCall = "END CALL";
        static public String speaker = "SPEAKER";
        static public String phone = "PHONE";
        static public String theme = "Theme";
        static public String preview = "Preview";
        static public String language = "Language";
        static public String selectedLang = "English";
        static public String rateApp = "Rate App";
        static public String feedback = "Feedback";
        static public String contact = "Contact Us";
        static public String light = "Light";
        static public String rate = "Rate app on Play Strore";
        static public String feedbackapp = "Give feedback about app";

    }

    /**
     * Same key subset as Espanol.
     */
    public static class Italiano {

        /**
         * Field names and their order match Espanol as well.
         */
        static public String incomingCall = "Incoming call";
        static public String dismissCall = "DISMISS";
        static public String answerCall = "ANSWER";
        static public String muteCall = "MUTE";
        static public String endCall = "END CALL";
        static public String speaker = "SPEAKER";
        static public String phone = "PHONE";
        static public String theme = "Theme";
        static public String preview = "Preview";
        static public String language = "Language";
        static public String selectedLang = "English";
        static public String rateApp = "Rate App";
        static public String feedback = "Feedback";
        static public String contact = "Contact Us";
        static public String light = "Light";
        static public String rate = "Rate app on Play Strore";
        static public String feedbackapp = "Give feedback about app";

    }

    /**
     * Same key subset as Espanol.
     */
    public static class Magyar {

        /**
         * Field names and their order match Espanol; a key used from any of these classes must
         * exist in all five.
         */
        static public String incomingCall = "Incoming call";
        static public String dismissCall = "DISMISS";
        static public String answerCall = "ANSWER";
        static public String muteCall = "MUTE";
        static public String endCall = "END CALL";
        static public String speaker = "SPEAKER";
        static public String phone = "PHONE";
        static public String theme = "Theme";
        static public String preview = "Preview";
        static public String language = "Language";
        static public String selectedLang = "English";
        static public String rateApp = "Rate App";
        static public String feedback = "Feedback";
        static public String contact = "Contact Us";
        static public String light = "Light";
        static public String rate = "Rate app on Play Strore";
        static public String feedbackapp = "Give feedback about app";

    }

}
