package com.rallevex.mymedical;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * fragment for setting off the archive generation and providing
 * feedback to the user
 */
public final class ArchiveAttachmentFragment extends SherlockFragment implements ConfirmListener {

  /**
   * set in onAttach; it is never null after attach, because any activity that is not a UriCallback
   * is rejected
   */
  public UriCallback host;
  
  @Override
  public void onAttach (Activity activity) {
    
    super.onAttach(activity);
        
    // the host activity must implement UriCallback, otherwise attaching throws
    // IllegalArgumentException
    if (activity instanceof UriCallback) {
      host = (UriCallback)activity;
    } else {
      throw new IllegalArgumentException();
    }
    
  }

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // no view of its own; progress and questions are shown only through dialogs
    return null;
    
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    
    super.onActivityCreated(savedInstanceState);
    
    // the retain flag doubles as a run-once marker: archiving starts on the first creation only,
    // and a retained instance restored after a configuration change does not start a second thread
    if (!getRetainInstance()) {
      setRetainInstance(true);
      startArchiving(true, true);
    }
    
    // a size dialog restored by the fragment manager is linked back to this fragment so the user's
    // answer still arrives here
    Fragment sizeExceeded = getFragmentManager().findFragmentByTag("FileSizeExceededDialogFragment");
    if (sizeExceeded != null) {
      ((ConfirmDialogFragment)sizeExceeded).setListener(this);
    }
    
  }

  /**
   * create an instance of the fragment to do the archiving
   * 
   * @param recordIDs the ids of the records to extract
   * @return the new fragment to do the archiving
   */
  public static ArchiveAttachmentFragment newInstance (final long[] recordIDs) {

    ArchiveAttachmentFragment fragment = new ArchiveAttachmentFragment();
    Bundle args = new Bundle();
    args.putLongArray("recordIDs", recordIDs);
    fragment.setArguments(args);
    
    return fragment;
        
  }
  
  /**
   * @return the IDs of the records to archive
   */
  protected long[] getRecordIds () {
    return getArguments().getLongArray("recordIDs");
  }
  
  /**
   * start the archiving thread
   * @param confirmSizes whether to check the archive size before attaching it
   * @param archivePatient whether to include the files once the size has been confirmed
   */
  private void startArchiving (boolean confirmSizes, boolean archivePatient) {
    
    ProgressDialogFragment.newInstance(R.string.archiving)
      .show(getFragmentManager(), "ArchivingProgressDialogFragment");

    long[] recordIDs = getRecordIds();
    
    // archiving runs off the UI thread; the runnable is given this fragment along with the two
    // flags
    new Thread(new ArchiveExportRunnable(this, confirmSizes, recordIDs, archivePatient)).start();
    
  }

  /**
   * ask the user whether to include or omit an archive which is too large to attach
   * 
   * @param fragment the fragment receiving the answer
   */
  static void showFileSizeExceededDialog (ArchiveAttachmentFragment fragment) {
    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithButtons(R.string.archive_too_large_to_attach,
        R.string.file_size_exceeds_threshold_message, R.string.include, R.string.omit);
    dialog.show(fragment.getFragmentManager(), "FileSizeExceededDialogFragment");
    // the listener is set on the dialog after show; onActivityCreated sets it again when the
    // dialog is restored
    dialog.setListener(fragment);
  }
  
  @Override
  public void onConfirm() {
    // the user accepted the size, so the archive is rebuilt with the files and without another
    // size check
    startArchiving(false, true);
  }

  @Override
  public void onDeny() {
    // the user declined, so the archive is rebuilt without the files and without another size
    // check
    startArchiving(false, false);
  }

  
}
