package com.rallevex.mymedical;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class handles text formatting of record data for export and print.
 * 
 */
public final class RecordTextFormatter {
    /**
     * An array of section ordinals used for command switching. This is
     * lazy-loaded the first time it is accessed, and cached for all future
     * calls.
     */
    private static int[] ordinalCache = null;

    /**
     * Gets/creates the array of ordinals in the section enum. These often end
     * up switching on, so this is cached the first time it is called.
     * 
     * @return Returns the ordinals of section enums.
     */
    private static int[] getSectionOrdinals() {
        // Built once and reused for every later call. Each entry maps an enum ordinal to a fixed
        // case number, so the switch in formatSection does not depend on the order in which the
        // enum declares its constants.
        if (ordinalCache == null) {
            // Any constant not assigned below keeps the default value 0, which reaches the default
            // branch of formatSection.
            ordinalCache = new int[RecordSource.values().length];
            try {
                // A NoSuchFieldError means that constant is absent at run time; its slot then
                // stays 0 and the remaining assignments still run.
                ordinalCache[RecordSource.ALLERGIES.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.ADVANCE_DIRECTIVES
                        .ordinal()] = 21;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.ASSISTIVE_DEVICES
                        .ordinal()] = 19;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.CURRENT_MEDICATIONS
                        .ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.DIAGNOSES.ordinal()] = 10;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.DIETARY_SUPPLEMENTS.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.DOCUMENTS_PHOTOS.ordinal()] = 22;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.EMERGENCY_CONTACTS.ordinal()] = 13;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.EPISODES_INJURIES.ordinal()] = 11;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.EYESIGHT.ordinal()] = 20;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.FAMILY_HISTORY.ordinal()] = 17;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.GENERAL_INFORMATION.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.HEALTH_INSURANCE
                        .ordinal()] = 18;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.HOSPITALIZATIONS
                        .ordinal()] = 12;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.IMMUNIZATIONS.ordinal()] = 8;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.OFFICE_VISITS.ordinal()] = 15;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.PAST_MEDICATIONS
                        .ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.PHYSICIANS
                        .ordinal()] = 14;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.PRESCRIPTIONS.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.SURGICAL_PROCEDURES
                        .ordinal()] = 9;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.TESTS.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }
            try {
                ordinalCache[RecordSource.UPCOMING_TESTS.ordinal()] = 16;
            } catch (NoSuchFieldError e) {
            }
        }
        return ordinalCache;
    }

    /**
     * Gets a Spanned containing formatted text for the given sections. This
     * takes raw records and creates a formatted, user-readable display string.
     * 
     * @param patientId
     *            The ID of the patient for this record.
     * @param sections
     *            An array of the sections to include.
     * @return Returns a styled Spanned of the text.
     */
    public static Spanned formatSections(long patientId, RecordSource[] sections) {
        Spanned section = null;
        SpannableStringBuilder fullText = new SpannableStringBuilder();

        // Sections that format to null or to empty text are skipped, so no blank separator is
        // written for them.
        for (RecordSource sec : sections) {
            section = formatSection(patientId, sec);
            if (section != null && section.length() > 0) {
                fullText.append(section);
                // The separator is also written after the last section, so non-empty output ends
                // with "\n\n".
                fullText.append("\n\n");
            }
        }

        return fullText;
    }

    /**
     * Gets a Spanned containing formatted text for the given section. This
     * takes raw records and creates a formatted, user-readable display string.
     * 
     * @param patientId
     *            The ID of the patient for this record.
     * @param section
     *            The record's section.
     * @return Returns a styled Spanned of the text.
     */
    public static Spanned formatSection(long patientId, RecordSource section) {
        Spanned text = null;
        Cursor cursor = null;
        FieldValueProvider fieldDescriptors = null;

        // Codes 21, 6, 20, 1 and 22 get special handling. Every other code, including 0 for
        // unmapped constants, takes the default branch.
        switch (getSectionOrdinals()[section.ordinal()]) {
            case 21: // advance directives
                fieldDescriptors = new AdvanceDirectivesSection(null);
                cursor = LocalStoreDatabase.getInstance()
                        .queryAdvanceDirectivesWithPatient(patientId);
                // Grouped sections read only the first row. With no row the result stays null, and
                // formatSections then omits the section.
                if (cursor.moveToFirst()) {
                    text = formatGroupedRows(cursor, fieldDescriptors,
                            ((AdvanceDirectivesSection) fieldDescriptors)
                                    .getRowCount());
                }
                cursor.close();
                break;
            case 6: // tests
                text = formatTestsForRecord(patientId);
                break;
            case 20: // eyesight
                fieldDescriptors = new EyesightFieldSpec(null);
                cursor = LocalStoreDatabase.getInstance().queryEyesight(
                        patientId);
                if (cursor.moveToFirst()) {
                    text = formatGroupedRows(cursor, fieldDescriptors,
                            ((EyesightFieldSpec) fieldDescriptors)
                                    .getRowCount());
                }
                cursor.close();
                break;
            case 1: // general info
                fieldDescriptors = new GeneralInfoDataSource(null);
                cursor = LocalStoreDatabase.getInstance().queryPatient(
                        patientId);
                if (cursor.moveToFirst()) {
                    text = formatGroupedRows(cursor, fieldDescriptors,
                            ((GeneralInfoDataSource) fieldDescriptors)
                                    .getRowCount());
                }
                cursor.close();
                break;
            case 22: // documents and photos
                // Returns null, so formatSections drops this section entirely.
                break; // nothing
            default: // default case switches on other media sources
                fieldDescriptors = new FieldValueProvider(null, section);
                cursor = LocalStoreDatabase.getInstance().queryRecords(section,
                        patientId);
                // No moveToFirst check is needed here: an empty cursor produces no heading, and
                // the lone "\n" is trimmed, giving empty text.
                text = formatRows(cursor, fieldDescriptors);
                cursor.close();
                break;
        }
        return text;
    }

    /**
     * Gets a spanned formatted text representation of a test section identity.
     * 
     * @param recordID
     *            Patient id
     * @param identity
     *            The test identity.
     * @return Returns the text as a Spanned object.
     */
    public static Spanned formatTest(long recordID, TestIdentity identity) {
        Cursor query = LocalStoreDatabase.getInstance()
                .queryTestsForRecord(recordID, identity.getIdentifier(),
                        false);
        // The descriptors for these rows come from the test identity rather than from the section.
        Spanned formatted = formatRows(query, new ResultsRowAdapter(null,
                RecordSource.TESTS, identity));
        query.close();

        return formatted;
    }

    /**
     * Gets a filled-in representation of the given rows. This method will take
     * the rows and fill out the schema described in <code>fds</code>.
     * 
     * @param cursor
     *            The data cursor.
     * @param fds
     *            Describes the fields.
     * @return Returns a styled Spanned representation of the data.
     */
    private static Spanned formatRows(Cursor cursor, FieldValueProvider fds) {
        SpannableStringBuilder text = new SpannableStringBuilder();

        int colindex = -1;
        long dateValue = 0;
        int elementMask = 0;
        String element = null;
        String label = null;
        String value = null;

        // The title is written only when rows exist, so an empty cursor yields empty text once
        // trimmed.
        if (cursor.getCount() > 0) {
            appendHeading(text, fds.getTitle(), null);
        }

        // write out each row
        while (cursor.moveToNext()) {
            // Only descriptor group 0 is used for flat rows; grouped layouts go through
            // formatGroupedRows.
            for (int i = 0; i < fds.getFieldCount(0); i++) {
                element = fds.getName(0, i);
                colindex = cursor.getColumnIndex(element);
                label = fds.getLabel(0, i);

                if (!cursor.isNull(colindex)) {
                    // Header fields are read as dates: a long value plus an optional mask in a
                    // companion column. For a field "date", the mask is read from "dateElements",
                    // and a null mask becomes 0.
                    if (fds.isHeader(0, i)) {
                        // read in date value
                        dateValue = cursor.getLong(colindex);

                        // read in date elements
                        int elementsIndex = cursor.getColumnIndex(element
                                + "Elements");

                        if (!cursor.isNull(elementsIndex)) {
                            elementMask = cursor.getInt(elementsIndex);
                        } else {
                            elementMask = 0;
                        }

                        // format date value as text
                        value = new DateValue(dateValue, elementMask).format();
                    } else {
                        value = cursor.getString(colindex);
                    }

                    // Empty strings add nothing, so a label is never shown without a value.
                    if (value.length() > 0) {
                        appendField(text, label, value);
                    }
                }
            }

            // Each row ends with an extra newline, leaving a blank line between records.
            text.append('\n');
        }

        // append additional newline character for end of the section
        text.append('\n');

        return trimAndStyle(text);
    }

    /**
     * Gets a filled-in representation of the given grouped rows. This method
     * will take the rows and fill out the schema described in <code>fds</code>.
     * 
     * @param cursor
     *            The data cursor.
     * @param fds
     *            Describes the fields.
     * @param sectionCount
     *            The number of field groups to write.
     * @return Returns a styled Spanned representation of the data.
     */
    private static Spanned formatGroupedRows(Cursor cursor,
            FieldValueProvider fds, int sectionCount) {
        SpannableStringBuilder fullText = new SpannableStringBuilder();
        SpannableStringBuilder sectionText = null;

        int colindex = -1;
        long dateValue = 0;
        String value = null;
        String heading = null;
        int fieldCount = 0;

        // Group 0 is headed by the section title and later groups by getTableName(j). Every group
        // reads the same, current cursor row.
        for (int j = 0; j < sectionCount; j++) {
            sectionText = new SpannableStringBuilder();
            fieldCount = fds.getFieldCount(j);

            for (int i = 0; i < fieldCount; i++) {
                colindex = cursor.getColumnIndex(fds.getName(j, i));

                if (!cursor.isNull(colindex)) {
                    // Unlike formatRows, no elements mask is read here; the date is formatted with
                    // a null mask.
                    if (fds.isHeader(j, i)) {
                        // read in date value
                        dateValue = cursor.getLong(colindex);

                        // format date value as text
                        value = new DateValue(dateValue, null).format();
                    } else {
                        value = cursor.getString(colindex);
                    }

                    if (value.length() > 0) {
                        appendField(sectionText, fds.getLabel(j, i), value);
                    }
                }
            }

            // A group with no non-empty field gets no heading, and appending its empty builder
            // changes nothing.
            if (sectionText.length() > 0) {
                if (j == 0) {
                    appendHeading(fullText, fds.getTitle(), null);
                } else {
                    heading = fds.getTableName(j);
                    // The check is on the second-to-last character. For example, after "Name:
                    // Bob\n" that character is 'b', so the heading becomes "\nTable", giving a
                    // blank line before it.
                    if (fullText.length() > 1
                            && fullText.charAt(fullText.length() - 2) != '\n') {
                        heading = '\n' + heading;
                    }
                    appendHeading(fullText, null, heading);
                }
            }

            fullText.append(sectionText);
        }

        return trimAndStyle(fullText);
    }

    /**
     * Formats all tests of a record, one test identity after another.
     * 
     * @param recordID
     *            The patient ID.
     * @return Returns the formatted text of all tests.
     */
    private static Spanned formatTestsForRecord(long recordID) {
        SpannableStringBuilder testFmtText = new SpannableStringBuilder();
        Spanned singleFmtText = null;
        TestIdentity testIdentity = null;
        Cursor identityCursor = LocalStoreDatabase.getInstance()
                .queryTestIdentitiesForRecord(recordID);
        int nameIndex = -1;
        int groupIndex = -1;
        int schemaIndex = -1;
        JSONArray testSchema = null;

        // Identities missing a name, group or schema are skipped, as is any identity whose schema
        // is not valid JSON.
        while (identityCursor.moveToNext()) {
            nameIndex = identityCursor
                    .getColumnIndex("testName");
            groupIndex = identityCursor
                    .getColumnIndex("testGroup");
            schemaIndex = identityCursor
                    .getColumnIndex("testSchema");

            if (!identityCursor.isNull(nameIndex)
                    && !identityCursor.isNull(groupIndex)
                    && !identityCursor.isNull(schemaIndex)) {
                try {
                    testSchema = new JSONArray(
                            identityCursor.getString(schemaIndex));

                    // create new test identity
                    testIdentity = new TestIdentity(
                            identityCursor.getString(nameIndex),
                            identityCursor.getString(groupIndex), testSchema);
                    // formatTest uses this _id to select the test rows belonging to this identity.
                    testIdentity.setIdentifier(identityCursor
                            .getLong(identityCursor
                                    .getColumnIndex(BaseColumns._ID)));

                    // format as text
                    singleFmtText = formatTest(recordID, testIdentity);
                    if (singleFmtText != null && singleFmtText.length() > 0) {
                        // append test identity
                        testFmtText.append(singleFmtText);

                        // The separator depends on cursor position, not on output. If the final
                        // row is skipped or formats empty, the text keeps a trailing "\n\n".
                        if (!identityCursor.isLast()) {
                            testFmtText.append("\n\n");
                        }
                    }
                } catch (JSONException ignore) {
                }
            }
        }
        identityCursor.close();

        // The result is not passed through trimAndStyle as a whole; each part was already styled
        // by formatTest.
        return testFmtText;
    }

    /**
     * Appends a section heading. This sets style details for the section title,
     * section description, and appends newlines.
     * 
     * @param fullText
     *            The buffer that this text is appended to.
     * @param title
     *            The section title.
     * @param comment
     *            A comment that describes the section.
     */
    private static void appendHeading(SpannableStringBuilder fullText,
            String title, String comment) {
        // A title is underlined and bold, and a comment is bold. The comment's span starts at
        // start, so it also covers any title. For example, title "Allergies" gives
        // "Allergies\n\n".
        int start = fullText.length();

        if (title != null) {
            fullText.append(title);
            fullText.setSpan(new UnderlineSpan(), start, fullText.length(), 0);
            fullText.setSpan(new StyleSpan(Typeface.BOLD), start,
                    fullText.length(), 0);
            fullText.append('\n');
        }

        if (comment != null) {
            fullText.append(comment);
            fullText.setSpan(new StyleSpan(Typeface.BOLD), start,
                    fullText.length(), 0);
            fullText.append('\n');
        }

        fullText.append('\n');
    }

    /**
     * Appends a field to the given text. This sets style details for the label,
     * and appends newlines.
     * 
     * @param fullText
     *            The buffer that this text is appended to.
     * @param label
     *            The label for the field.
     * @param value
     *            The field's value.
     */
    private static void appendField(SpannableStringBuilder fullText,
            String label, String value) {
        // The label and ": " are bold; the value is left unstyled.
        final int start = fullText.length();

        fullText.append(label);
        fullText.append(": ");
        fullText.setSpan(new StyleSpan(Typeface.BOLD), start,
                fullText.length(), 0);

        final int valueStart = fullText.length();
        fullText.append(value);
        fullText.append('\n');

        // A multi-line value is moved onto its own line below the label: "Notes: a\nb\n" becomes
        // "Notes: \na\nb\n". The insert happens before setSpan so the margin covers the shifted
        // value.
        if (value.contains("\n")) {
            fullText.insert(valueStart, "\n");
            // Standard(first, 0) indents only the first line of each paragraph, so each value line
            // is indented but wrapped continuations are not.
            fullText.setSpan(new LeadingMarginSpan.Standard(ResourceUtils
                    .getDimensionPixelSize(R.dimen.export_text_margin), 0),
                    valueStart, fullText.length(), 0);
        }
    }

    /**
     * Trims leading and trailing newlines and styles the record text. This is
     * the final step for formatting the text.
     * 
     * @param text
     *            The text to trim and style.
     * @return The trimmed Spanned object.
     */
    private static SpannableStringBuilder trimAndStyle(
            SpannableStringBuilder text) {
        // trim leading newline characters
        int front = 0;
        // Only '\n' is stripped; spaces and other whitespace stay. For example, "\n\nA\n\n"
        // becomes "A".
        while (front < text.length() && text.charAt(front) == '\n') {
            front++;
        }
        text.delete(0, front);

        // trim trailing newline characters
        int back = 0;
        while (back < text.length()
                && text.charAt(text.length() - back - 1) == '\n') {
            back++;
        }

        // Trimming runs before styling, so the spans below cover exactly the kept text. Empty text
        // gets zero-length spans.
        text.delete(text.length() - back, text.length());
        
        // style the text
		int hi = text.length();

		text.setSpan(new TypefaceSpan("serif"), 0, hi, 0);

		// AbsoluteSizeSpan(int) takes pixels, matching the pixel size read here.
		text.setSpan(new AbsoluteSizeSpan(ResourceUtils.getDimensionPixelSize(R.dimen.export_text_size)), 0,
				hi, 0);

		text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, hi, 0);
		
        return text;
    }
}
