/*
 * Shows one form that either logs in with e-mail and password or edits the stored user's e-mail
 * and phone, chosen once in onCreateView from the "TYPE" argument. onCreateView keeps the
 * activity, the application and the field views that onClick later reads, so clicks rely on it
 * having run. A login submit hands the fields to the login manager and waits for loggedResult,
 * while a contact submit calls editUserInfo and goes back without waiting for any answer.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.service.login.LoginManager;

/**
 * E-mail login (argument "TYPE" 1 or 3) or contact info (TYPE 2: e-mail and phone, prefilled from
 * the stored user). A field left empty sends nothing. A successful login or a sent edit goes back;
 * a failed login stays on the screen.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Types 1 and 3 (3 is opened from LoginDialog) are both the e-mail login.
     */
    public static final int TYPE_LOGIN = 1;
    /**
     * Any TYPE other than 2 takes the login branch in both onCreateView and onClick.
     */
    public static final int TYPE_CONTACT_INFO = 2;

    private View rootView;
    private App app;
    private MainActivity mainActivity;
    private int type;
    private EditText etEmail, etPassword, etPhone;

    /**
     * Passed to loginWithMail, so it can run after the fragment has left its activity.
     */
    private LoginManager.LoggedResult loggedResult = new LoginManager.LoggedResult() {
        @Override
        public void onLoginResult(boolean success) {
            // Once detached, getActivity() is null, so neither the Toast nor goBack may run.
            if (!isAdded()) {
                return;
            }
            if (success) {
                mainActivity.goBack();
            } else {
                Toast.makeText(getActivity(), R.string.register_login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both casts assume the host is MainActivity and the application is App.
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        // With no arguments or no "TYPE" key, the form opens as the e-mail login.
        type = getArguments() != null ? getArguments().getInt("TYPE", TYPE_LOGIN) : TYPE_LOGIN;

        etEmail = rootView.findViewById(R.id.etRegisterEmail);
        etPassword = rootView.findViewById(R.id.etRegisterPassword);
        etPhone = rootView.findViewById(R.id.etRegisterPhone);
        TextView tvTitle = rootView.findViewById(R.id.tvRegisterTitle);
        TextView btnSubmit = rootView.findViewById(R.id.btnRegisterSubmit);
        rootView.findViewById(R.id.ivRegisterBack).setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        if (type == TYPE_CONTACT_INFO) {
            tvTitle.setText(R.string.register_title_contact);
            btnSubmit.setText(R.string.register_save);
            etPassword.setVisibility(View.GONE);
            // The login manager's current user supplies the prefilled values.
            User user = app.getLoginManager().user;
            etEmail.setText(user.getEmail());
            etPhone.setText(user.getPhone());
        } else {
            tvTitle.setText(R.string.register_title_login);
            btnSubmit.setText(R.string.register_login);
            etPhone.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivRegisterBack) {
            mainActivity.hideKeyboard();
            mainActivity.goBack();
        } else if (v.getId() == R.id.btnRegisterSubmit) {
            // The e-mail and the phone are trimmed, but the password is not, so its spaces are
            // kept.
            String email = etEmail.getText().toString().trim();
            if (type == TYPE_CONTACT_INFO) {
                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(phone)) {
                    Toast.makeText(getActivity(), R.string.register_error_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // goBack follows at once and does not wait on the edit's outcome.
                app.getLoginManager().editUserInfo(email, phone);
                mainActivity.hideKeyboard();
                mainActivity.goBack();
            } else {
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), R.string.register_error_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The form stays up until loggedResult decides; only success goes back.
                mainActivity.hideKeyboard();
                app.getLoginManager().loginWithMail(email, password, loggedResult);
            }
        }
    }
}
