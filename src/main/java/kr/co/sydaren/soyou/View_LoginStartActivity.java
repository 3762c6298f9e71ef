package kr.co.sydaren.soyou;

/**
 * First screen after the splash when no login is saved (MainActivity.autoLogin). It is the login
 * tab of the wait, tutorial and login tab bar, where the join button also starts sign-up.
 */
public class View_LoginStartActivity extends View_LoginActivity {
}
