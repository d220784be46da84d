// Stand-in for Google Play services common (com.google.android.gms.common.SupportErrorDialogFragment):
// the support-library dialog fragment that shows a Play services error dialog.
package com.google.android.gms.common;

import android.support.v4.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
}
