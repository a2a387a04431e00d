/*
 * Describes the general-information grid as four tables of field names: contact, employment,
 * vitals and social history. For each table and field index it gives the label, the title,
 * editability and value options. The label arrays must list their entries in the same order as
 * getNames, because getLabel indexes them by the same position.
 */
package com.rallevex.mymedical;

import android.content.Context;

public final class GeneralInfoDataSource extends CellGridAdapter {
	
	public GeneralInfoDataSource(Context context) {
		super(context, RecordSource.GENERAL_INFORMATION);
	}

	@Override
	protected final String[][] getNames() {
		// The tables hold 4, 2, 8 and 5 names; indexes in the other methods refer to these
		// positions.
		return new String[][] {
			new String[] { "name", 
				"address", "mainPhone", 
				"email" },
			new String[] { "employer", 
				"occupation" },
			new String[] { "dateOfBirth", 
				"aboBloodType", "height", 
				"weight", "bmi", 
				"waistHipRatio", "hasKnownAllergiesYesNoValue", 
				"isOrganDonorYesNoValue" },
				new String[] { "exercise", 
				"alcoholUse", "tobaccoUse", 
				"drugUse", "substanceHistory" }
		};
	}

	
	@Override
	public final String getLabel(int table, int index) {
		int arrayId = 0;
		switch(table) {
		case 0: arrayId = R.array.gen_info_contact_titles; break;
		case 1: arrayId = R.array.gen_info_employment_titles; break;
		case 2: arrayId = R.array.gen_info_vital_titles; break;
		case 3: arrayId = R.array.gen_info_social_titles; break;
		default: String message = "what is goin on here? item: " + table;
		}
		// Example: getLabel(2, 4) reads the fifth vital title, the one paired with "bmi".
		return ResourceUtils.getStringArray(arrayId)[index];
	}

	@Override
	public final String getTableName(int index) {
		int titleId = 0;
		switch(index) {
		case 0: titleId = R.string.contact_information; break;
		case 1: titleId = R.string.employment; break;
		case 2: titleId = R.string.vitals; break;
		case 3: titleId = R.string.social_history; break;
		}
		return ResourceUtils.getString(titleId);
	}
	
	@Override
	public final boolean isEditable(int table, int index) {
		// The base rule must allow editing first. After that, in social history only
		// substanceHistory stays editable, and in vitals bmi, blood type and the two yes/no fields
		// are not. Example: (3, 0), exercise, gives false and (3, 4) gives true.
		boolean result = super.isEditable(table, index);
		if(result) {
			if(table == 3) {
				result = getName(table, index).equals("substanceHistory");
			}
			else if(table == 2) {
				result = !getName(table, index).equals("bmi") && 
						 !getName(table, index).equals("aboBloodType") && 
						 !getName(table, index).equals("isOrganDonorYesNoValue") && 
						 !getName(table, index).equals("hasKnownAllergiesYesNoValue");
			}
		}
		return result;
	}
	
	@Override
	public final boolean isHeader(int table, int index) {
		return getName(table, index).equals("dateOfBirth");
	}
	
	@Override
	public final boolean isReference(int table, int index) {
		String name = getName(table, index);
		return name.equals("address") || 
				name.equals("substanceHistory");
	}
	
	@Override
	public final boolean hasOptions(int table, int index) {
		String name = getName(table, index);
		// Height and weight always have options: their unit lists.
		return name.equals("height") 
				|| name.equals("weight") 
				|| hasMultipleValues(table, index);
	}
	
	@Override
	public final String[] getOptions(int table, int index) {
		String[] options = null;
		// Every social-history field gets the yes/no choices whatever its index; vitals choose
		// their list by name.
		if(table == 3) {
			options = ResourceUtils.getStringArray(R.array.yes_no);
		}
		else if(table == 2) {
			if(getName(table, index).equals("aboBloodType")) {
				options = ResourceUtils.getStringArray(R.array.blood_types);
			}
			else if(getName(table, index).equals("height")) {
				options = ResourceUtils.getStringArray(R.array.height_units);
			}
			else if(getName(table, index).equals("weight")) {
				options = ResourceUtils.getStringArray(R.array.weight_units);
			}
			else if(getName(table, index).equals("isOrganDonorYesNoValue") || 
					getName(table, index).equals("hasKnownAllergiesYesNoValue")) { 
				options = ResourceUtils.getStringArray(R.array.yes_no);
			}
		}
		// Fields with no fixed list fall back to their own multiple values, and otherwise get
		// null.
		if(options == null) {
			if(hasMultipleValues(table, index)) {
				options = getValues(table, index);
			}
		}
		return options;
	}
	
	@Override
	public final boolean isWide(int table, int index) {
		// Wide cells are the social fields other than substanceHistory, plus the two yes/no
		// vitals.
		return ((table == 3 && !getName(table, index).equals(
				"substanceHistory")) || 
				(table == 2 && getName(table, index).equals(
						"isOrganDonorYesNoValue")) || 
				(table == 2 && getName(table, index).equals(
						"hasKnownAllergiesYesNoValue")));
	}
}
