package app.privolia.vendedor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins propios hay que registrarlos antes de super.onCreate.
        registerPlugin(LectorNfcPlugin.class);
        registerPlugin(RelojPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
