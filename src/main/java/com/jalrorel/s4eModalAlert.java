package com.jalrorel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrorel.hcsdk.Game;

public class s4eModalAlert {

	// The answer, thrown by the handler; any other exception of the nested loop is not an answer
	private static class ModalResult extends RuntimeException {
		ModalResult(int what) {
			super(Integer.toString(what));
		}
	}

	/**
	 * Blocks the calling thread until a button is pressed, by running a nested Looper.loop(). The
	 * calling thread must have a Looper, because the Handler binds to it. Returns true only for
	 * the positive button (message 0); the back key or a touch outside counts as no (message 1).
	 * Without noString, only that button is shown.
	 */
	static public boolean showModal(String message, String yesString, String noString)
	{
		// the answer is delivered as an exception to break out of the nested Looper.loop()
		final Handler    modalHandler = new Handler() {
                public void handleMessage(Message msg) {
                    throw new ModalResult( msg.what );
                }
            };
		
		int result = -1;		
        AlertDialog.Builder builder = new AlertDialog.Builder(Game.getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	modalHandler.sendMessage(modalHandler.obtainMessage( 0 ));
            }
        });
        if(noString != null){
	        builder.setNegativeButton(noString, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	modalHandler.sendMessage(modalHandler.obtainMessage( 1 ));
	            }
	        });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	modalHandler.sendMessage(modalHandler.obtainMessage( 1 ));
            }
        });
        builder.show();
        
        try
        {
        	Looper.loop();
        }
        catch( ModalResult e )
        {
        	// The exception message is the button code sent by the click or cancel listener: 0 for
        	// yes, 1 for no.
        	result = Integer.parseInt( e.getMessage() );    
        }

        return result == 0;
	}
}
