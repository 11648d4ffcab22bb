/*
 * Activity that, on creation, only sets a new GameView as its content.
 */
package jp.ralrerel.hasami;

import android.app.Activity;
import android.os.Bundle;

public class Hasami extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(new GameView(this));
	}
}
