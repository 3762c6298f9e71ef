// STAND-IN for the real push delivery. The app calls this after chat messages and friend
// events with { targetUserId, message }; here it only checks the arguments and answers with
// a string (the app reads the result as a String). No push is sent to anyone.
Parse.Cloud.define('sendPushToTarget', (request) => {
  const { targetUserId, message } = request.params;
  if (!targetUserId || typeof message !== 'string') {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'targetUserId and message are required');
  }
  return `not sent (stand-in): ${targetUserId}`;
});
