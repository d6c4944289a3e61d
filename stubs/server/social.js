// Stand-in for the social networks (Facebook sign-in and Graph "me", Twitter sign-in and the few
// Twitter REST calls the app and twitter4j make), backed by the roster in roster.json. What the
// app sends (direct messages, follows, shares) is recorded in memory, readable at /social/records.
const express = require('express');
const roster = require('./roster.json');

const records = { direct_messages: [], follows: [], shares: [] };

function find(network, key, value) {
  const accounts = roster[network];
  const handle = Object.keys(accounts).find(h => value != null && accounts[h][key] === String(value));
  return handle ? Object.assign({ handle }, accounts[handle]) : null;
}

function account(network, handle) {
  return Object.prototype.hasOwnProperty.call(roster[network], handle)
    ? Object.assign({ handle }, roster[network][handle]) : null;
}

function baseUrl(req) {
  return `${req.protocol}://${req.get('host')}`;
}

function twitterUser(acct, req, withEmail) {
  const avatar = `${baseUrl(req)}/photos/avatar-${acct.handle}.png`;
  const user = {
    id: Number(acct.id), id_str: acct.id, name: acct.name, screen_name: acct.screen_name,
    profile_image_url: avatar, profile_image_url_https: avatar,
    created_at: 'Mon Jan 05 10:00:00 +0000 2015', protected: false, verified: false,
    followers_count: acct.followers.length, friends_count: acct.friends.length,
  };
  if (withEmail && acct.email) user.email = acct.email;
  return user;
}

const router = express.Router();
router.use(express.json(), express.urlencoded({ extended: false }));

router.get('/facebook/login', (req, res) => {
  const acct = account('facebook', req.query.account);
  if (!acct) return res.status(404).json({ error: 'unknown account' });
  res.json({ id: acct.id, name: acct.name, token: acct.token, expires: Date.now() + 60 * 24 * 3600 * 1000 });
});

router.get('/facebook/me', (req, res) => {
  const acct = find('facebook', 'token', req.query.access_token);
  if (!acct) {
    return res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
  }
  const me = { id: acct.id, name: acct.name };
  if (acct.email) me.email = acct.email;
  res.json(me);
});

// Graph's profile picture answers with a redirect to the image: here the account's avatar photo.
router.get('/facebook/:id/picture', (req, res) => {
  const acct = find('facebook', 'id', req.params.id);
  if (!acct) return res.status(404).end();
  res.redirect(`${baseUrl(req)}/photos/avatar-${acct.handle}.png`);
});

router.get('/twitter/login', (req, res) => {
  const acct = account('twitter', req.query.account);
  if (!acct) return res.status(404).json({ error: 'unknown account' });
  res.json({ id: Number(acct.id), screen_name: acct.screen_name, name: acct.name, token: acct.token, secret: acct.secret });
});

// Twitter REST: the caller is the account whose token is the OAuth header's oauth_token.
router.use('/twitter/1.1', (req, res, next) => {
  const match = /oauth_token="([^"]*)"/.exec(req.get('authorization') || '');
  req.caller = match && find('twitter', 'token', decodeURIComponent(match[1]));
  if (!req.caller) return res.status(401).json({ errors: [{ code: 89, message: 'Invalid or expired token.' }] });
  next();
});

router.get('/twitter/1.1/account/verify_credentials.json', (req, res) => {
  res.json(twitterUser(req.caller, req, req.query.include_email === 'true'));
});

router.get('/twitter/1.1/followers/list.json', (req, res) => {
  res.json({ users: req.caller.followers.map(h => twitterUser(account('twitter', h), req, false)),
    next_cursor: 0, next_cursor_str: '0', previous_cursor: 0, previous_cursor_str: '0' });
});

router.post('/twitter/1.1/direct_messages/new.json', (req, res) => {
  const userId = req.query.user_id || req.body.user_id;
  const text = req.query.text || req.body.text;
  const to = find('twitter', 'id', userId);
  if (!to || !text) return res.status(404).json({ errors: [{ code: 34, message: 'Sorry, that page does not exist.' }] });
  records.direct_messages.push({ from: req.caller.screen_name, to: to.screen_name, text });
  const id = String(Date.now());
  res.json({ id: Number(id), id_str: id, text, sender_id_str: req.caller.id, recipient_id_str: to.id,
    sender_screen_name: req.caller.screen_name, recipient_screen_name: to.screen_name });
});

router.post('/twitter/1.1/friendships/create.json', (req, res) => {
  const to = find('twitter', 'screen_name', req.query.screen_name || req.body.screen_name);
  if (!to) return res.status(404).json({ errors: [{ code: 108, message: 'Cannot find specified user.' }] });
  records.follows.push({ from: req.caller.screen_name, to: to.screen_name });
  res.json(twitterUser(to, req, false));
});

// The app-side share stand-ins post what they would have shared: any JSON object is kept as is.
router.post('/shares', (req, res) => {
  records.shares.push(req.body);
  res.json({ success: true });
});

router.get('/records', (req, res) => res.json(records));

module.exports = { router, find, account, records };
