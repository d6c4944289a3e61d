// Local stand-in servers for the app, on one port: parse-server at /parse (users, sessions,
// installations, cloud functions), the app's API server replacement at /v1 (api.js), the
// social-network stand-in at /social (social.js), venue photos at /photos and uploaded place
// photos at /uploads. Settings: PORT (1337), DATABASE_URI, UPLOAD_DIR.
// package.json pins router 2.2.0 (express's router, which parse-server loads too): parse-server
// 9.10.0 reads Layer.params after a match, which router 2.3.0 no longer sets.
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const db = require('./db');
const social = require('./social');
const { createRouter } = require('./api');

const PORT = Number(process.env.PORT || 1337);
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://precheckin:precheckin@127.0.0.1:5432/precheckin';
const UPLOAD_DIR = process.env.UPLOAD_DIR || path.join(__dirname, 'uploads');
const APP_ID = 'precheckin-app';
const CLIENT_KEY = 'precheckin-client';
const PARSE_URL = `http://127.0.0.1:${PORT}/parse`;

// Auth adapters: authData is valid when it names a roster account with its token.
function invalid(network) {
  return new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${network} auth is invalid for this user.`);
}
const facebookAuth = {
  validateAppId: async () => {},
  validateOptions: () => {},
  validateAuthData: async authData => {
    const acct = social.find('facebook', 'id', authData.id);
    if (!acct || acct.token !== authData.access_token) throw invalid('Facebook');
  },
};
// parsetwitterutils sends {id, screen_name, auth_token, auth_token_secret, consumer_key, consumer_secret}.
const twitterAuth = {
  validateAppId: async () => {},
  validateOptions: () => {},
  validateAuthData: async authData => {
    const acct = social.find('twitter', 'id', authData.id);
    if (!acct || acct.token !== authData.auth_token || acct.secret !== authData.auth_token_secret) throw invalid('Twitter');
  },
};

async function main() {
  await db.init();
  fs.mkdirSync(UPLOAD_DIR, { recursive: true });
  const parseServer = new ParseServer({
    databaseURI: DATABASE_URI,
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: 'precheckin-master',
    serverURL: PARSE_URL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    // oauth2: true makes parse-server build on its generic adapter rather than its Twitter one,
    // whose beforeFind requires an OAuth code to exchange with Twitter.
    auth: { facebook: { module: facebookAuth }, twitter: { oauth2: true, module: twitterAuth } },
    logLevel: 'error',
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);
  app.use('/social', social.router);
  app.use('/v1', createRouter({ parseUrl: PARSE_URL, appId: APP_ID, clientKey: CLIENT_KEY, uploadDir: UPLOAD_DIR }));
  app.use('/photos', express.static(path.join(__dirname, 'photos')));
  app.use('/legal', express.static(path.join(__dirname, 'legal')));
  app.use('/uploads', express.static(UPLOAD_DIR));
  // For tests: forgets every user and session (the running app's installation stays), everything
  // stored on /v1 and what the social stand-in recorded.
  app.post('/test/reset', async (req, res) => {
    for (const list of Object.values(social.records)) list.length = 0;
    await db.query(`TRUNCATE hang_user, hang_friendship, hang_precheckin, hang_privacy_user, hang_join,
      hang_view, hang_comment, hang_custom_place`);
    for (const table of ['_Session', '_User']) {
      await db.query(`DELETE FROM "${table}"`).catch(() => {});
    }
    res.json({});
  });
  app.listen(PORT, '127.0.0.1', () => console.log(`stub server on http://127.0.0.1:${PORT}`));
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
