package yuku.perekammp3;

import yuku.perekammp3.ac.base.BaseActivity;

// SKELETON: to be written (issue 4)
public class RekamActivity extends BaseActivity {
}
