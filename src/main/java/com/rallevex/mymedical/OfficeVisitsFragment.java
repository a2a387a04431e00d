/*
 * Supplies the date field, title and description for visit events. The title is built from the
 * row's doctor and purpose fields and the inherited contactName.
 */
package com.rallevex.mymedical;

/**
 * View/Edit visit date fragment
 *
 */
public final class OfficeVisitsFragment extends EventItemFragment {

    @Override
    protected String getDateFieldName() {
        return "visitDate";
    }

    @Override
    protected String getTitle(final int cursorPosition) {
        final String doctor = ((EventListAdapter) getAdapter()).getEventField(cursorPosition, "doctor");
        final String purpose = ((EventListAdapter) getAdapter()).getEventField(cursorPosition, "purpose");

        // With a contact name, resource strings combine it with whichever of doctor and purpose
        // exist. Without one, the fields are used alone.
        if (contactName != null) {
            if (doctor != null && purpose != null) {
                return ResourceUtils.getResources().getString(
                        R.string.event_appointment_patient_doctor_purpose, contactName, doctor, purpose);
            }
            else if (doctor != null) {
                return ResourceUtils.getResources().getString(
                        R.string.event_appointment_patient_doctor, contactName, doctor);
            }
            else if (purpose != null) {
                return ResourceUtils.getResources().getString(
                        R.string.event_appointment_patient_purpose, contactName, purpose);
            }
        }
        else {
            if (doctor != null && purpose != null) {
                // Example: doctor D and purpose P with no contact name give the title D - P.
                return new StringBuilder(doctor).append(" - ").append(purpose).toString();
            }
            else if (doctor != null) {
                return doctor;
            }
            else if (purpose != null) {
                return purpose;
            }
        }

        // Reached when both doctor and purpose are null, whether or not a contact name is set.
        return null;
    }

    @Override
    protected String getDescription(final int cursorPosition) {
        // The description is the visit's questions field, unchanged.
        return ((EventListAdapter) getAdapter()).getEventField(cursorPosition, "questions");
    }
}
