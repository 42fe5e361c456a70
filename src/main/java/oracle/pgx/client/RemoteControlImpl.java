package oracle.pgx.client;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.admin.Control;

/**
 * Control bound to one client context; its requests go to the control futures path.
 */
public class RemoteControlImpl implements Control {

  private final ClientContext context;

  public RemoteControlImpl(ClientContext context) {
    this.context = context;
  }

  public ClientContext getContext() {
    return context;
  }
}
