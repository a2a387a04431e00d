package com.rallevex.mymedical;

  /**
   * Runnable that passes a new value to the change listener of a password preference
   *
   */
  final class PasswordChangeRunnable implements Runnable {

      private final String value;

      final PasswordPreference preference;

      PasswordChangeRunnable(PasswordPreference preference, String value) {
          this.preference = preference;
          this.value = value;
      }

      /**
       * Forwards the stored value to the preference's change listener; the listener's return value
       * is ignored.
       */
      @Override
      public void run() {
          preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
      }
  }
