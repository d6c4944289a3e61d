// Parse Cloud code standing in for the app's cloud functions, written from their callers in
// HangActivity. Friend relations are read from the social stand-in's roster and stored between
// app users in the API server's tables (db.js).
const db = require('../db');
const social = require('../social');

// Reply "new_user" when no installation links this user to this device yet.
Parse.Cloud.define('checkUserExistedInstallation', async request => {
  const { id, deviceId } = request.params;
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('deviceId', deviceId);
  query.equalTo('user', Parse.User.createWithoutData(id));
  const installation = await query.first({ useMasterKey: true });
  return installation ? 'existed_user' : 'new_user';
});

// Parse users (and registered users) whose social id is one of the given ones.
async function appUserIds(socialType, socialIds) {
  const query = new Parse.Query(Parse.User);
  query.containedIn('socialId', socialIds);
  query.equalTo('userType', socialType);
  const users = await query.find({ useMasterKey: true });
  const registered = await db.query(
    'SELECT parse_user_id FROM hang_user WHERE social_type = $1 AND social_id = ANY($2)', [socialType, socialIds]);
  return [...new Set(users.map(u => u.id).concat(registered.map(r => r.parse_user_id)))];
}

async function storeFriends(userId, network, acct) {
  if (!acct) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `Unknown ${network} account.`);
  const friendSocialIds = acct.friends.map(handle => social.account(network, handle).id);
  const friendIds = await appUserIds(network.toUpperCase(), friendSocialIds);
  await db.addFriends(userId, friendIds);
  return friendIds;
}

Parse.Cloud.define('updateFacebookFriends', async request => {
  const { user_id, access_token } = request.params;
  return storeFriends(user_id, 'facebook', social.find('facebook', 'token', access_token));
});

Parse.Cloud.define('updateTwitterFriends', async request => {
  const { user_id, oauth_token, token_secret } = request.params;
  const acct = social.find('twitter', 'token', oauth_token);
  return storeFriends(user_id, 'twitter', acct && acct.secret === token_secret ? acct : null);
});
