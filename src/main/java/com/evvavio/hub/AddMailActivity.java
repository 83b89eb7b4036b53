/*
 * Lets the user build a list of e-mail addresses, edit it, mail a setup summary to everyone on it,
 * and keep the list in shared preferences. onCreate first reloads saved addresses into the static
 * _data list, then wires the views and the title bar, whose right button starts sendMail. _data is
 * shared by reference with CustomerAdapter, which displays it and writes row edits back through
 * SaveEdit. For that reason each change made here is followed by notifyDataSetChanged, and, when
 * the list may become empty or non-empty, by checkSendEmailEnable. sendMail passes the list and an
 * HTML body to TaskSendMail; only after a successful send are the addresses saved and
 * MailSummaryActivity started.
 */
package com.evvavio.hub;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.common.baselibrary.TitleBar;
import com.common.baselibrary.dialog.EditDialog;
import com.common.baselibrary.dialog.EditInterface;
import com.evvavio.BaseActivity;
import com.evvavio.common.AndroidBug5497Workaround;
import com.evvavio.common.SysApplication;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskSendMail;
import com.evvavio.vsxsetup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SaveEditListener so the adapter can push in-place edits straight into _data.
 */
public class AddMailActivity extends BaseActivity implements View.OnClickListener, CustomerAdapter.SaveEditListener {
    /**
     * These are preference keys. MAIL_COUNT holds how many addresses were saved, and each address
     * sits under MAIL_ADDRESS plus its index, e.g. MAIL_ADDRESS0 and MAIL_ADDRESS1 for a count of
     * 2.
     */
    private static final String MAIL_COUNT = "MAIL_COUNT";
    private static final String MAIL_ADDRESS = "MAIL_ADDRESS";
    private static final int ADD_DEVICE = 500;
    /**
     * Name of the private preferences file that initData reads and that sendMail's success
     * callback rewrites.
     */
    private static final String PREFS_NAME = "VSXSetup3xLOGIC";


    private TitleBar mTitleBar;
    private ImageView mAddEmailBtn;
    private EditText mEmailEt;

    private CustomerAdapter _adapter;
    private ListView _listView;

    /**
     * Static and public, so the list outlives this activity instance and other classes can reach
     * it. initData clears it before reloading, so each onCreate starts from what preferences hold
     * rather than from leftover entries.
     */
    public static List<String> _data = new ArrayList<>();
    /**
     * Skip button, visible only while the address list is empty.
     */
    private Button finishBtn;
    /**
     * Assigned in initData and used again in sendMail's success callback, so initData must have
     * run before any send completes.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mail);

        AndroidBug5497Workaround.assistActivity(this);

        // The order matters. initData calls findViewById, so it needs the layout set above.
        // initTiteBar ends with checkSendEmailEnable, which dereferences finishBtn, so it must run
        // after initView assigns that button.
        initData();
        initView();
        initTiteBar();
    }

    private void initTiteBar() {
        // The status bar colour comes from the scanner module's resources, not from this app's R.
        BarUtils.setStatusBarColor(this,getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        mTitleBar = findViewById(R.id.title_bar);
        // Needs mTitleBar, assigned just above, and finishBtn from initView. Both are dereferenced
        // inside.
        checkSendEmailEnable();

        mTitleBar.setRightOneBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is enabled only while _data has at least one entry, so a send always
                // has a recipient list.
                sendMail();
            }
        });

    }

    private void initView() {
        findViewById(R.id.btn_add_device).setOnClickListener(this);

        finishBtn = findViewById(R.id.btn_skip);
        finishBtn.setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);

        // 邮箱地址
        mEmailEt = findViewById(R.id.email_et);
        addEditListener(mEmailEt);

        mAddEmailBtn = findViewById(R.id.add_email_btn);
        // Starts disabled because the field starts empty. The watcher added in addEditListener
        // enables it once any text is typed.
        mAddEmailBtn.setEnabled(false);
        mAddEmailBtn.setOnClickListener(this);

        AndroidBug5497Workaround.ll_buttonBar = findViewById(R.id.btn_add_setup);
        _listView = findViewById(R.id.listView);
        // The adapter gets the same list object as _data, so additions and removals made here show
        // up after notifyDataSetChanged without handing it a new list.
        _adapter = new CustomerAdapter(this, _data, (TextView) findViewById(R.id.tv_finish));
        _adapter.setItemClickListener(new CustomerAdapter.ItemClickInterface() {
            @Override
            public void itemOnclick(int pos) {
                // The dialog is built from the current entry first, then the tapped row is
                // highlighted. The dialog's dismiss listener later resets the highlight to -1.
                showEditDialog(pos);
                _adapter.setSelected(pos);
                _adapter.notifyDataSetChanged();
            }

            @Override
            public void delBtnOnclick() {
                // Runs on the adapter's delete callback. If that left _data empty, sending is
                // disabled and the skip button shows again.
                checkSendEmailEnable();
            }
        });
        _listView.setAdapter(_adapter);
    }

    private void addEditListener(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked here; format is checked by emailIsValid when the add
                // button is pressed. Text made only of spaces still counts as non-empty and
                // enables the button.
                if(StringUtils.isEmpty(editText.getText().toString())) {
                    mAddEmailBtn.setEnabled(false);
                } else {
                    mAddEmailBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Kept as a field so the Save callback, built before createDialog returns, can dismiss the
     * dialog it belongs to.
     */
    private EditDialog editDialog;

    /**
     * Prefills the dialog with the address at selectPos, which must be a valid index into _data.
     * Save replaces that entry only when the new text passes emailIsValid, and dismiss is called
     * only in that case.
     */
    private void showEditDialog(int selectPos) {
        editDialog = new EditDialog.Builder(this)
                .setAutoFouce()
                .setEditValue(_data.get(selectPos))
                .setTitle(getString(R.string.EmailAddress))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        KeyboardUtils.hideSoftInput(AddMailActivity.this);
                    }
                })
                .setPositiveButton(getString(R.string.save), new EditInterface() {
                    @Override
                    public void inputMessage(String msg) {
                        if(emailIsValid(msg)) {
                            _data.remove(selectPos);
                            _data.add(selectPos, msg);
                            _adapter.notifyDataSetChanged();
                            editDialog.dismiss();
                        }
                    }
                }).createDialog();
        editDialog.show();

        // Set after show() and runs whichever way the dialog closes. It clears the row highlight
        // set when the item was tapped.
        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(_adapter != null) {
                    _adapter.setSelected(-1);
                    _adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Both controls follow whether the list is empty. With addresses, sending is enabled and skip
     * is hidden; with none, sending is disabled and skip is the only way onward.
     */
    private void checkSendEmailEnable() {
        if(ObjectUtils.isNotEmpty(_data)) {
            mTitleBar.setRightOneEnable(true);
            finishBtn.setVisibility(View.GONE);
        } else {
            mTitleBar.setRightOneEnable(false);
            finishBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds _data from MAIL_COUNT and the indexed keys. Missing or empty entries are skipped,
     * so the list can be shorter than the stored count. Example: count 3 with MAIL_ADDRESS1 empty
     * yields two addresses, from keys 0 and 2.
     */
    private void initData() {
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int count = prefs.getInt(MAIL_COUNT, 0);
        // Needed because _data is static and would otherwise keep addresses from an earlier
        // instance.
        _data.clear();
        for(int i=0; i<count; i++) {
            String address = prefs.getString(MAIL_ADDRESS+i, "");
            if(!StringUtils.isEmpty(address)) {
                this._data.add(address);
            }
        }

        // The finish label is chosen from the loaded list: Skip when nothing was saved, Continue
        // otherwise.
        if(_data.isEmpty()) {
            ((TextView)findViewById(R.id.tv_finish)).setText(R.string.skip);
        } else {
            ((TextView)findViewById(R.id.tv_finish)).setText(R.string.Continue);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_skip:
                ((SysApplication)getApplication()).showMainUI();
                break;
            case R.id.add_email_btn:
                // The address is taken as typed. emailIsValid rejects it if surrounding spaces
                // make the pattern fail.
                String email = mEmailEt.getText().toString();
                if(emailIsValid(email)) {
                    // There is no duplicate check, so the same address can be added twice and will
                    // be mailed and saved twice.
                    this._data.add(email);
                    _adapter.notifyDataSetChanged();
                    // Clearing the field triggers the watcher, which disables the add button again
                    // until new text is typed.
                    mEmailEt.setText("");

                    // Needed here because this add may take the list from empty to one entry,
                    // enabling sending and hiding skip.
                    checkSendEmailEnable();
                }
                // Runs whether or not the address was accepted, so a rejected entry also closes
                // the keyboard.
                KeyboardUtils.hideSoftInput(this);
                break;
            default:
                break;
        }
    }

    private boolean emailIsValid(String email) {
        if(StringUtils.isEmpty(email)) {
            ToastUtils.showShort(R.string.hint_email_address);
            return false;
        }

        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showShort(R.string.error_email_format);
            return false;
        }

        return true;
    }

    private boolean isCanSubmit() {
        String strMail = "";
        for(int i=0; i<_data.size(); i++) {
            strMail = _data.get(i);
            if(strMail.isEmpty()) {
                ToastMessage(AddMailActivity.this, R.string.hint_email_address);
                return false;
            } else if (!RegexUtils.isEmail(strMail.trim())) {
                ToastMessage(AddMailActivity.this, R.string.error_email_format);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the body first, then starts TaskSendMail on AsyncTask.THREAD_POOL_EXECUTOR rather
     * than the default serial executor. The task gets the address list and three strings, the
     * third being the HTML from getMailContent.
     */
    public void sendMail() {
        String mailContent = getMailContent();
        new TaskSendMail(_data, new AsyncTaskDelegate<String>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                // The progress dialog opened here is dismissed in both onSuccess and onFailed.
                showProgressDialog(AddMailActivity.this, R.string.mail_wait_progress);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, String content) {
                dismissProgressDialog();

                // 预读取邮件地址个数
                SharedPreferences.Editor editor = prefs.edit();
                // Old entries are found through the previously saved count, so keys past the new
                // list size are removed too. Example: an old count of 4 and a new list of 2
                // removes keys 0 to 3, then writes keys 0 and 1 again and sets MAIL_COUNT to 2.
                int count = prefs.getInt(MAIL_COUNT, 0);

                for(int i=0; i<count; i++) {
                    String address = prefs.getString(MAIL_ADDRESS+i, "");
                    if(!address.isEmpty()) {
                        editor.remove(MAIL_ADDRESS+i);
                    }
                }

                // The saved list is exactly what was sent, in list order, so initData reloads it
                // in the same order.
                count = _data.size();
                editor.putInt(MAIL_COUNT, count);
                for(int i=0; i<count; i++) {
                    editor.putString(MAIL_ADDRESS+i, _data.get(i));
                }
                editor.apply();
                editor.commit();

                Intent intent = new Intent();
                // The addresses go to MailSummaryActivity as a String array extra named
                // "MailList". This activity is not finished here, so Back returns to it.
                intent.putExtra("MailList", _data.toArray(new String[_data.size()]));
                intent.setClass(AddMailActivity.this, MailSummaryActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable cause, int statusCode) {
                // The cause and status code are not used. Only a generic toast is shown, and the
                // saved addresses stay as they were.
                ToastMessage(AddMailActivity.this, R.string.sentMailFailed);
                dismissProgressDialog();
            }

            @Override
            public void onTokenOutOfDate() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Alarm Hub User",
                "Congratulations! You have successfully setup your 3xLOGIC Alarm Hub",
                mailContent);
    }

    /**
     * Builds the mail body as one HTML string. Fixed markup chunks are appended, with hub fields
     * inserted after their labels and one block added per device.
     */
    private String getMailContent() {
        // Read from HubPropertyActivity's static field, which this method does not fill. If it is
        // null, the first getter call below throws NullPointerException.
        BeanHub beanHub = HubPropertyActivity.beanHub;

        StringBuffer b = new StringBuffer();
        // Each chunk is padded with spaces or tabs. HTML collapses this whitespace, so the padding
        // makes the message larger but does not change the layout.
        b.append("<html>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        b.append("<header>                                                                                                                                                ");
        b.append("</header>                                                                                                                                               ");
        b.append("<body>                                                                                                                                                  ");
        b.append("  <div style=\"background-color:#404040\">                                                                                                              ");
        b.append("    <table style=\"border-color: #666; width:100%\" cellpadding=\"10\" style=\"border-radius:15px\">                                                    ");
        b.append("      <tr>                                                                                                                                              ");
        b.append("        <td style=\"width:20%\"></td>                                                                                                                   ");
        b.append("        <td style=\"height:60px;\">                                                                                                                     ");
        b.append("        </td>                                                                                                                                           ");
        b.append("        <td style=\"width:20%;\"></td>                                                                                                                  ");
        b.append("      </tr>                                                                                                                                             ");
        b.append("                                                                                                                                                        ");
        b.append("      <tr>                                                                                                                                              ");
        b.append("        <td style=\"width:20%\"></td>                                                                                                                   ");
        b.append("        <td style=\"font-size:20px; font-family:arial; font-weight:bold; color:#FFF; background-color:#000\">                                           ");
        b.append("          3                                                                                                                                             ");
        b.append("          <span style=\"color:#F00\">x</span>CLOUD                                                                                                      ");
        b.append("        </td>                                                                                                                                           ");
        b.append("        <td style=\"width:20%;\"></td>                                                                                                                  ");
        b.append("      </tr>                                                                                                                                             ");
        b.append("      <tr>                                                                                                                                              ");
        b.append("        <td></td>                                                                                                                                       ");
        b.append("        <td style=\"background-color:#FFF\">                                                                                                            ");
        b.append("          <p>                                                                                                                                           ");
        b.append("            <center>                                                                                                                                    ");
        b.append("              <strong>3xLOGIC Alarm Hub Setup</strong>                                                                                                  ");
        b.append("            </center>                                                                                                                                   ");
        b.append("          </p>                                                                                                                                          ");
        b.append("          <p>Congratulations! You have successfully setup your 3xLOGIC Alarm Hub. Below are the details of the Alarm Hub that was configured.</p>       ");
        b.append("          <div>                                                                                                                                         ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <strong style=\"color:#0070c0;\">HUB INFORMATION:</strong>                                                                                ");
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Firware Version:</span>                                                                                 ");
        // Each hub value is appended right after its bold label and before the closing paragraph
        // tag, so it renders on the same line as the label.
        b.append(beanHub.getFwVersion());
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Serial Number:</span>                                                                                   ");
        b.append(beanHub.getSerialNumber());
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Mac Address:</span>                                                                                     ");
        b.append(beanHub.getMacAddress());
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Hub ID:</span>                                                                                          ");
        b.append(beanHub.getHubId());
        b.append("            </p>                                                                                                                                        ");
        b.append("          </div>                                                                                                                                        ");
        b.append("          <br/>                                                                                                                                         ");
        b.append("\t\t  <div>                                                                                                                                         ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <strong style=\"color:#0070c0;\">CONNECTION</strong>                                                                                      ");
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">IP Address:</span>                                                                                      ");
        b.append(beanHub.getIp());
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Port:</span>                                                                                            ");
        b.append(beanHub.getPort());
        b.append("            </p>                                                                                                                                        ");
        b.append("          </div>                                                                                                                                        ");
        b.append("          <br/>                                                                                                                                         ");
        b.append("\t\t  <div>                                                                                                                                         ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <strong style=\"color:#0070c0;\">CELLULAR DETAILS</strong>                                                                                ");
        b.append("            </p>                                                                                                                                        ");
        b.append("            <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                          ");
        b.append("              <span style=\"font-weight:bold;\">Signal Strength:</span>                                                                                 ");
        b.append(beanHub.getStrength());
        b.append("            </p>                                                                                                                                        ");
        b.append("          </div>                                                                                                                                        ");
        b.append("          <br/>                                                                                                                                         ");
        b.append("          <div>                                                                                                                                         ");
        b.append("              <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                        ");
        b.append("                <strong style=\"color:#0070c0;\">DEVICE</strong>                                                                                        ");
        b.append("              </p>                                                                                                                                      ");

        // Adds one block per entry of DeviceListActivity._data, in list order. With an empty list
        // the DEVICE heading appears with nothing under it.
        for(int i=0; i<DeviceListActivity._data.size(); i++) {
            b.append("\t\t\t  <div class=\"device\">                                                                                                                    ");
            b.append("\t\t\t  <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                        ");
            b.append("                <span style=\"font-weight:bold;\">Type:</span>                                                                                          ");
            // Type, name and id are appended as returned by the device object, inside their own
            // paragraphs in the same label-then-value pattern as the hub fields.
            b.append(DeviceListActivity._data.get(i).getType());
            b.append("              </p>                                                                                                                                      ");
            b.append("              <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                        ");
            b.append("                <span style=\"font-weight:bold;\">Name:</span>                                                                                          ");
            b.append(DeviceListActivity._data.get(i).getName());
            b.append("              </p>                                                                                                                                      ");
            b.append("              <p style=\"margin-top: 3px; margin-bottom: 3px;\">                                                                                        ");
            b.append("                <span style=\"font-weight:bold;\">ID:</span>                                                                                            ");
            b.append(DeviceListActivity._data.get(i).getId());
            b.append("              </p>                                                                                                                                      ");
            b.append("\t\t\t  <br/>                                                                                                                                     ");
            b.append("\t\t\t  </div>                                                                                                                                    ");
        }

        // Closes the div opened before the DEVICE heading, then the white content cell and its
        // row. The device divs are each closed inside the loop.
        b.append("          </div>                                                                                                                                        ");
        b.append("        </td>                                                                                                                                           ");
        b.append("      </tr>                                                                                                                                             ");
        // The last row holds the centred support text in the middle column, under the content
        // cell, with empty side cells keeping the three-column layout.
        b.append("      <tr>                                                                                                                                              ");
        b.append("        <td></td>                                                                                                                                       ");
        b.append("        <td>                                                                                                                                            ");
        b.append("          <p style=\"text-align:center; color:white\">                                                                                                  ");
        b.append("            If you are experiencing difficulties, Please contact 3xLOGIC Support at                                                                     ");
        b.append("            <a style=\"color:white;\" href=\"mailto:helpdesk@support.example\">helpdesk@support.example</a> or by telephone at 555-0100                      ");
        b.append("          </p>                                                                                                                                          ");
        b.append("        </td>                                                                                                                                           ");
        b.append("        <td></td>                                                                                                                                       ");
        b.append("      </tr>                                                                                                                                             ");
        b.append("    </table>                                                                                                                                            ");
        b.append("  </div>                                                                                                                                                ");
        b.append("</body>                                                                                                                                                 ");
        b.append("</html>                                                                                                                                                 ");
        // The whole document is returned as one string with no line breaks between chunks apart
        // from the tabs inside some literals.
        return b.toString();
    }

    @Override
    public void SaveEdit(int pos, String msg) {
        _data.set(pos, msg);
    }
}
