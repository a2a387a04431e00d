/*
 * Routes a choice from a four-item menu to the file-reps fragment: each of the four keys given at
 * construction starts one way of adding a file (new photo, camera, photo picker, file browser).
 * Ids that match no key do nothing, and so does clearing.
 */
package com.rallevex.mymedical;

final class AddFileChoiceListener implements ChoiceListener {
	
	final FileRepsFragment fragment;
	private final String firstKey, secondKey, thirdKey, fourthKey;

	AddFileChoiceListener(FileRepsFragment fragment,
			final String firstKey, final String secondKey,
			final String thirdKey, final String fourthKey) {
		
		this.fragment = fragment;
		this.firstKey = firstKey;
		this.secondKey = secondKey;
		this.thirdKey = thirdKey;
		this.fourthKey = fourthKey;
	}
	
	@Override
	public void onItemSelected(String itemId, int section) {
		if(itemId.equals(firstKey)) {
			fragment.newPhoto();
		}
		else if(itemId.equals(secondKey)) {
			fragment.newCamera();
		}
		else if(itemId.equals(thirdKey)) {
			fragment.pickPhoto();
		}
		else if(itemId.equals(fourthKey)) {
			fragment.browseForFile();
		}
	}

	@Override
	public void onClearSelected() { }
}
