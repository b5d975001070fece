/*
 * Shows the telnet service's raw output and sends typed commands to it. onCreate binds to
 * TelnetService through a connection object given this activity, and unbind unregisters this
 * client's messenger before unbinding. The output view, command view and handler are static, so
 * the handler and the listener classes reach the current views without an activity reference.
 * inForeground is true only between onResume and onPause.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.TelnetService;

import unnamed.ClusterRawOutputHandler;
import unnamed.RawOutputKeyListener;
import unnamed.RawOutputServiceConnection;

public class ClusterRawOutput extends Activity implements View.OnClickListener {
    private TelnetService service;

    public static TelnetService getService (ClusterRawOutput self) {
	return (self.service);
    }

    public static void setService (ClusterRawOutput self, TelnetService newService) {
	self.service = newService;
    }

    public static TextView outputView = null;
    private static TextView commandView = null;

    public boolean inForeground = false;

    /**
     * Guards unbind, so unbindService runs at most once per binding.
     */
    public boolean bound = false;
    /**
     * handler is static and is created at class initialisation, before this instance field wraps
     * it.
     */
    public final Messenger messenger = new Messenger(handler);
    public static final Handler handler = new ClusterRawOutputHandler();
    private ServiceConnection serviceConnection = new RawOutputServiceConnection (this);

    public static TextView getCommandView() {
	return (commandView);
    }

    void unbind() {
	if (bound) {
	    if (service != null) {
		try {
		    /* 9: unregister this client from the service */
		    Message msg = Message.obtain(null, 9);
		    // The reply messenger tells the service which client to drop; a failed send is ignored
		    // and the unbind still proceeds.
		    msg.replyTo = messenger;
		    service.messenger.send(msg);
		} catch (RemoteException e) {
		}
	    }
	    unbindService(serviceConnection);
	    bound = false;
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.cluster_cmd_send:
	    // Commands go to the service's queue with the "SEND:" prefix, and the field is cleared
	    // after queueing.
	    service.enqueueCommand("SEND:" + commandView.getText().toString());

	    commandView.setText("");
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	inForeground = false;

	setContentView(R.layout.cluster_cmd);
	getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	outputView = (TextView) findViewById(R.id.cluster_out);

	commandView = (TextView) findViewById(R.id.cluster_cmd);
	findViewById(R.id.cluster_cmd_send).setOnClickListener(this);
	commandView.setOnKeyListener(new RawOutputKeyListener(this));

	// bound is false for a new instance, so each create binds.
	if (!bound) {
	    bindService(new Intent(this, TelnetService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	unbind();
	inForeground = false;
    }

    @Override
    protected void onPause() {
	super.onPause();
	inForeground = false;
    }

    @Override
    protected void onResume() {
	super.onResume();
	inForeground = true;
    }

    @Override
    protected void onStart() {
	super.onStart();
	inForeground = false;
    }

    @Override
    protected void onStop() {
	super.onStop();
	inForeground = false;
    }
}
