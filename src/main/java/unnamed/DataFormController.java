/*
 * Wraps a received stanza that carries a jabber:x:data form and parses that form once, when the
 * object is built. showForm hands the parsed form to the user interface from Logger, but only for
 * the "form" and "result" types. sendResponse rewrites the form type, builds a reply to the
 * original sender, sends it through Logger and refreshes this item there. The submitted and
 * cancelled flags are only stored here for callers to read.
 */
package unnamed;

import java.util.Date;

public final class DataFormController implements CommandTarget, DataFormView {
	private ElementPattern packet;
	private DataForm form;
	private byte formType;
	private boolean submitted;
	private boolean cancelled;

	public DataFormController(ElementPattern packet) {
		new String();
		submitted = false;
		cancelled = false;
		this.packet = packet;
		
		ElementPattern x = this.packet.getChild("jabber:x:data", "x");
		this.form = new DataForm(x);
		
		// formType starts as 33 for a "form" and as 36 for any other type, null included;
		// sendResponse may replace it later.
		this.formType = "form".equals(form.type)? (byte) 33 : (byte) 36;
		
		if (form.title != null) {
			String title = form.title;
		}
		
		new Date(); 
	
	}

	public final void sendResponse(int status) {
		Logger logger = Logger.getInstance();
		
		boolean sendResponse = false;
		
		// Status 4 submits and 8 cancels, and both send the form back; 32 only changes formType;
		// any other status sends nothing.
		switch (status) {
		case 4:
			sendResponse = true;
			form.type = "submit";
			formType = 34;
			break;
		case 8:
			sendResponse = true;
			form.type = "cancel";
			formType = 35;
			break;
		case 32:
			formType = 38;
			break;
		}
		
		if (sendResponse) {
			ElementPattern response;
	                //Get the original sender from the packet we got
	                ElementPattern element = packet;
	                response = null;
	                if ("message".equals(element.tagName)) {
	                        Message msg = new Message(element.getAttribute("from"), element.getAttribute("type"));
	                        
	                        // The thread element is copied so the reply stays in the same
	                        // conversation thread.
	                        ElementPattern thread = element.getChild("jabber:client", "thread");
	                        if (thread != null)
	                                msg.addChild(thread);
	                        
	                        response = msg;

	                } else if ("iq".equals(element.tagName)) {
	                        Iq request = new Iq(element.getAttribute("from"), "set");
	                        // The recipient of the request becomes the from of the reply.
	                        request.setAttribute("from", element.getAttribute("to"));
	                        response = request;
	                }
			
			ElementPattern iq = response;
			// toXml carries the type set above, so the peer receives either a submit or a cancel
			// form.
			response.addChild(form.toXml());
			logger.send(iq);
		}	
		// Runs for every status, even when nothing was sent.
		logger.updateItem(this);
		
	}

	public final void showForm() {
		ElementPattern x = packet.getChild("jabber:x:data", "x");
		if (x == null)
			return;
		
		UserInterface sink = Logger.getInstance().getUserInterface();
		if (sink == null)
			return;

		Object container = null;
		if ("form".equals(form.type)) {
			container = sink.createFormView(form, (byte) 19, this, -1);
		}
		else if ("result".equals(form.type)) {
			container = sink.createFormView(form, (byte) 17, this, -1);
		}
		
		if (container != null) {
			sink.show(container);
		}
	}

	public final byte getType() {
		return formType;
	}

	public final String getFrom() {
		return packet.getAttribute("from");
	}

	public final void setSubmitted(boolean submitted) {
		this.submitted = submitted;		
	}

	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public final boolean isSubmitted() {
		return submitted;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean supports(int feature) {
		return false;
	}

	public final void setListener(CommandListener commandListener) {

	}
}
