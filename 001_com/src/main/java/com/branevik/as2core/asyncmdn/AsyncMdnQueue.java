package com.branevik.as2core.asyncmdn;

import java.io.IOException;

/**
 * The seam between MDN production and {@link AsyncMdnDispatcher}.
 */
@FunctionalInterface
public interface AsyncMdnQueue {

  /**
   * Accepts one job.
   *
   * @throws IOException the job could not be accepted
   */
  void enqueue(AsyncMdnJob job) throws IOException;
}
