package cn.valrano.shop;

import android.support.v7.app.AppCompatActivity;

/**
 * Plain base of the printer screens.
 */
public class BasisActivity extends AppCompatActivity {
}
