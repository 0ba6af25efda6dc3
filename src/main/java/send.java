/*
 * Connects as one bank, then sends a fixed message to another bank 1000 times, committing after
 * each send. Afterward it rolls back and disconnects, and prints the code and message of any
 * failure.
 */
import com.meldenix.bubsys.api.FunctionException;
import com.meldenix.bubsys.api.Functions;

import java.nio.charset.CharacterCodingException;

public class send {
	public static void main(String[] args) {
		try {
			String thisBank = "3080755";
			int hcnnt = Functions.connect(thisBank);

			try {
				for(int i = 0; i < 1000; i++){
					String destBank = "3149512";
					String msg = "message to send";
					Functions.sendMsg(hcnnt, destBank, msg, null);
					// Each send is committed at once, so the rollback in finally only affects
					// whatever was sent after the last commit, such as when a send throws.
					Functions.commit(hcnnt);
				}
			} finally {
				// Rollback runs before disconnect; disconnect runs even if rollback throws.
				try {
					Functions.rollback(hcnnt);
				} finally {
					Functions.disconnect(hcnnt);
				}
			}
		} catch (FunctionException e) {
			System.out.println(e.retCode + ":" + e.retInfo);

		} catch (CharacterCodingException e) {
			e.printStackTrace();
		}
	}
}
