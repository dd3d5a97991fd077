    /**
     * Turns on the phone vibration for a limited time.
     */
    public class Vibrator {
        
        /**
         * Vibrates the phone if possible.
         * @param intensity the vibration intensity; not used.
         * @param duration defines the vibrating duration in milliseconds.
         */
        public static void vibrate(int intensity, long duration) {
            // The cast truncates durations above the int range; intensity is ignored.
            DeviceUtil.display.vibrate((int) duration);
        }
}
