// Stand-in for the app's API server (the /v1 paths of HangAPIPath), answering the JSON that
// PreCheckInUtil, VenueUtil, UserUtil, CommentUtil and the Gson models parse. The caller is the
// parse-server user of the X-Parse-Session-Token header; data lives in db.js's tables, venues in
// venues.json. Replies are {"meta":{"success":bool},"data":...}; keys without a value are left out.
const express = require('express');
const multer = require('multer');
const path = require('path');
const { query, newId, now } = require('./db');
const venueData = require('./venues.json');

// A pre-check-in is current until 4 hours after its check-in time, then archived (the same rule
// as PreCheckInUtil.isOldPreCheckIn). A deleted one is disabled: it leaves both lists, but its
// detail can still be read (the push for a cancelled pre-check-in re-creates it from that).
const CURRENT_HOURS = 4;
// Foursquare venues farther than this from the given point are not "nearby".
const NEARBY_RADIUS_M = 10000;

// Who may see pre-check-in p: its owner, the owner's friends when PUBLIC, the chosen users when
// PRIVATE. $1 is the caller's user id.
const VISIBLE = `(p.owner_id = $1
  OR (p.privacy_type = 'PUBLIC' AND EXISTS
      (SELECT 1 FROM hang_friendship f WHERE f.user_id = $1 AND f.friend_id = p.owner_id))
  OR (p.privacy_type = 'PRIVATE' AND EXISTS
      (SELECT 1 FROM hang_privacy_user u WHERE u.precheckin_id = p.id AND u.user_id = $1)))`;

function compact(obj) {
  for (const key of Object.keys(obj)) {
    if (obj[key] === null || obj[key] === undefined) delete obj[key];
  }
  return obj;
}

function ok(res, data) {
  res.json(data === undefined ? { meta: { success: true } } : { meta: { success: true }, data });
}

function fail(res) {
  res.json({ meta: { success: false } });
}

function baseUrl(req) {
  return `${req.protocol}://${req.get('host')}`;
}

function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
}

// ---- users -------------------------------------------------------------------------------------

async function loadUsers(ids) {
  const rows = await query('SELECT * FROM hang_user WHERE parse_user_id = ANY($1)', [ids]);
  return new Map(rows.map(r => [r.parse_user_id, r]));
}

function userJson(id, users, extra) {
  const u = users.get(id) || {};
  return compact(Object.assign({ parseUserId: id, name: u.name, socialType: u.social_type,
    socialId: u.social_id, avatar: u.avatar }, extra));
}

// ---- venues ------------------------------------------------------------------------------------

function foursquareVenue(v, req, lat, lng) {
  const d = venueData.defaults;
  return compact({
    objectId: v.foursquareId, foursquareId: v.foursquareId, name: v.name, venueType: 'FOURSQUARE',
    lat: v.lat, lng: v.lng, location: [v.lat, v.lng],
    distance: lat == null ? undefined : distance(lat, lng, v.lat, v.lng),
    address: v.address, postalCode: v.postalCode, city: d.city, state: d.state, country: d.country,
    cc: d.cc, formattedAddress: `${v.address}, ${v.postalCode} ${d.city}`, enabled: true,
    category: { categoryId: v.categoryId, name: v.categoryName },
    photoUrl: req && v.photo ? `${baseUrl(req)}/photos/${v.photo}` : undefined,
  });
}

function customVenue(p, req, lat, lng) {
  return compact({
    objectId: p.id, name: p.name, venueType: 'CUSTOM', lat: p.lat, lng: p.lng, location: [p.lat, p.lng],
    distance: lat == null ? undefined : distance(lat, lng, p.lat, p.lng), enabled: true,
    photoUrl: p.photo_file ? `${baseUrl(req)}/uploads/${p.photo_file}` : undefined,
  });
}

// A pre-check-in's venue: the venue data when it is a known Foursquare venue, else what the app sent.
function storedVenue(v, req) {
  const known = venueData.venues.find(x => x.foursquareId === v.foursquareId);
  if (known) return foursquareVenue(known, req);
  return compact({
    name: v.name, venueType: v.venueType || (v.foursquareId ? 'FOURSQUARE' : 'CUSTOM'), lat: v.lat, lng: v.lng,
    address: v.address, formattedAddress: v.address, postalCode: v.postCode, city: v.city, state: v.state,
    country: v.country, foursquareId: v.foursquareId, photoUrl: v.photoUrl, enabled: true,
    category: v.categoryId ? { categoryId: v.categoryId } : undefined,
  });
}

function point(req) {
  const lat = parseFloat(req.query.lat);
  const lng = parseFloat(req.query.lng);
  return Number.isFinite(lat) && Number.isFinite(lng) ? { lat, lng } : null;
}

// ---- pre-check-ins -----------------------------------------------------------------------------

async function render(rows, req) {
  const ids = rows.map(r => r.id);
  const [joins, views, comments, privacy] = await Promise.all([
    query('SELECT * FROM hang_join WHERE precheckin_id = ANY($1) ORDER BY joined_at', [ids]),
    query('SELECT * FROM hang_view WHERE precheckin_id = ANY($1) ORDER BY viewed_at', [ids]),
    query('SELECT * FROM hang_comment WHERE precheckin_id = ANY($1) ORDER BY created_at', [ids]),
    query('SELECT * FROM hang_privacy_user WHERE precheckin_id = ANY($1)', [ids]),
  ]);
  const userIds = new Set(rows.map(r => r.owner_id));
  [joins, views, comments, privacy].forEach(list => list.forEach(x => userIds.add(x.user_id || x.owner_id)));
  const users = await loadUsers([...userIds]);
  const of = (list, id) => list.filter(x => x.precheckin_id === id);
  return rows.map(r => compact({
    objectId: r.id, createdAt: Number(r.created_at), updatedAt: Number(r.updated_at),
    checkInAt: Number(r.check_in_at), enabled: r.enabled, optionalTitle: r.optional_title,
    owner: userJson(r.owner_id, users), venue: storedVenue(r.venue, req),
    joins: of(joins, r.id).map(j => userJson(j.user_id, users, { joinedAt: Number(j.joined_at) })),
    views: of(views, r.id).map(v => userJson(v.user_id, users, { viewedAt: Number(v.viewed_at) })),
    comments: of(comments, r.id).map(c => commentJson(c, users)),
    privacy: r.privacy_type === 'PRIVATE'
      ? { type: 'PRIVATE', users: of(privacy, r.id).map(u => userJson(u.user_id, users)) }
      : { type: 'PUBLIC' },
  }));
}

function commentJson(c, users) {
  return { objectId: c.id, message: c.message, createdAt: Number(c.created_at),
    updatedAt: Number(c.updated_at), owner: userJson(c.owner_id, users) };
}

async function visible(req, id) {
  const rows = await query(`SELECT p.* FROM hang_precheckin p WHERE p.id = $2 AND ${VISIBLE}`, [req.userId, id]);
  return rows[0] || null;
}

async function renderOne(req, res, id) {
  const row = await visible(req, id);
  if (!row) return fail(res);
  ok(res, (await render([row], req))[0]);
}

async function setPrivacyUsers(id, users) {
  await query('DELETE FROM hang_privacy_user WHERE precheckin_id = $1', [id]);
  for (const u of users || []) {
    await query('INSERT INTO hang_privacy_user (precheckin_id, user_id) VALUES ($1, $2) ON CONFLICT DO NOTHING',
      [id, u.parseUserId]);
  }
}

// ---- routes ------------------------------------------------------------------------------------

function createRouter({ parseUrl, appId, clientKey, uploadDir }) {
  const router = express.Router();
  router.use(express.json());

  // Every /v1 call needs a valid parse-server session: parse-server's users/me finds its user.
  router.use(async (req, res, next) => {
    const token = req.get('X-Parse-Session-Token');
    const me = token && await fetch(`${parseUrl}/users/me`, { headers: {
      'X-Parse-Application-Id': appId, 'X-Parse-Client-Key': clientKey, 'X-Parse-Session-Token': token } });
    if (!me || !me.ok) return res.status(403).json({ error: 'invalid session token' });
    req.userId = (await me.json()).objectId;
    next();
  });

  router.post('/users/register', async (req, res) => {
    const b = req.body;
    await query(`INSERT INTO hang_user (parse_user_id, name, social_id, social_type, avatar, email, registered_at)
      VALUES ($1, $2, $3, $4, $5, $6, $7) ON CONFLICT (parse_user_id) DO UPDATE SET name = $2, social_id = $3,
      social_type = $4, avatar = $5, email = $6, registered_at = COALESCE(hang_user.registered_at, $7)`,
    [req.userId, b.name, b.socialId, b.socialType, b.avatar, b.email, now()]);
    ok(res, userJson(req.userId, await loadUsers([req.userId])));
  });

  router.get('/users/linked', async (req, res) => {
    const rows = await query('SELECT 1 FROM hang_user WHERE parse_user_id = $1 AND registered_at IS NOT NULL', [req.userId]);
    ok(res, { isLinked: rows.length > 0 });
  });

  router.get('/users/followApp', async (req, res) => {
    const rows = await query('SELECT followed_app FROM hang_user WHERE parse_user_id = $1', [req.userId]);
    ok(res, { isFollowed: rows.length > 0 && rows[0].followed_app });
  });

  router.post('/users/followApp', async (req, res) => {
    const rows = await query('UPDATE hang_user SET followed_app = true WHERE parse_user_id = $1 RETURNING 1', [req.userId]);
    if (rows.length === 0) return fail(res);
    ok(res, { isFollowed: true });
  });

  router.get('/users/friends', async (req, res) => {
    const rows = await query(`SELECT u.parse_user_id FROM hang_friendship f JOIN hang_user u
      ON u.parse_user_id = f.friend_id WHERE f.user_id = $1 AND u.registered_at IS NOT NULL ORDER BY u.name`, [req.userId]);
    const ids = rows.map(r => r.parse_user_id);
    const users = await loadUsers(ids);
    ok(res, ids.map(id => userJson(id, users)));
  });

  router.post('/location', async (req, res) => {
    const { lat, lng } = req.body;
    if (typeof lat !== 'number' || typeof lng !== 'number') return fail(res);
    await query(`INSERT INTO hang_user (parse_user_id, lat, lng, located_at) VALUES ($1, $2, $3, $4)
      ON CONFLICT (parse_user_id) DO UPDATE SET lat = $2, lng = $3, located_at = $4`, [req.userId, lat, lng, now()]);
    ok(res);
  });

  router.get('/precheckins/list', async (req, res) => {
    const rows = await query(`SELECT p.* FROM hang_precheckin p WHERE ${VISIBLE} AND p.enabled
      AND p.check_in_at >= $2 ORDER BY p.check_in_at`, [req.userId, now() - CURRENT_HOURS * 3600]);
    ok(res, await render(rows, req));
  });

  router.get('/precheckins/archived', async (req, res) => {
    const rows = await query(`SELECT p.* FROM hang_precheckin p WHERE ${VISIBLE} AND p.enabled
      AND p.check_in_at < $2 ORDER BY p.check_in_at DESC`, [req.userId, now() - CURRENT_HOURS * 3600]);
    ok(res, await render(rows, req));
  });

  router.post('/precheckins/checkin', async (req, res) => {
    const { venue, privacy, checkInAt, optionalTitle } = req.body;
    if (!venue || !venue.name || typeof venue.lat !== 'number' || typeof venue.lng !== 'number'
        || typeof checkInAt !== 'number' || !privacy || !['PUBLIC', 'PRIVATE'].includes(privacy.type)) {
      return fail(res);
    }
    const id = newId();
    const t = now();
    await query(`INSERT INTO hang_precheckin (id, owner_id, venue, foursquare_id, check_in_at, optional_title,
      privacy_type, created_at, updated_at) VALUES ($1, $2, $3, $4, $5, $6, $7, $8, $8)`,
    [id, req.userId, venue, venue.foursquareId || null, Math.floor(checkInAt), optionalTitle || null, privacy.type, t]);
    if (privacy.type === 'PRIVATE') await setPrivacyUsers(id, privacy.users);
    await renderOne(req, res, id);
  });

  router.get('/precheckins/:id', (req, res) => renderOne(req, res, req.params.id));

  router.delete('/precheckins/:id', async (req, res) => {
    const rows = await query(`UPDATE hang_precheckin SET enabled = false, updated_at = $3
      WHERE id = $2 AND owner_id = $1 RETURNING id`, [req.userId, req.params.id, now()]);
    rows.length ? ok(res) : fail(res);
  });

  // The owner's own views are not counted.
  router.post('/precheckins/:id/viewed', async (req, res) => {
    const row = await visible(req, req.params.id);
    if (!row) return fail(res);
    if (row.owner_id !== req.userId) {
      await query(`INSERT INTO hang_view (precheckin_id, user_id, viewed_at) VALUES ($1, $2, $3)
        ON CONFLICT (precheckin_id, user_id) DO UPDATE SET viewed_at = $3`, [row.id, req.userId, now()]);
    }
    await renderOne(req, res, row.id);
  });

  router.post('/precheckins/:id/joined', async (req, res) => {
    const row = await visible(req, req.params.id);
    if (!row || !row.enabled) return fail(res);
    await query(`INSERT INTO hang_join (precheckin_id, user_id, joined_at) VALUES ($1, $2, $3)
      ON CONFLICT DO NOTHING`, [row.id, req.userId, now()]);
    await renderOne(req, res, row.id);
  });

  router.post('/precheckins/:id/unjoined', async (req, res) => {
    const row = await visible(req, req.params.id);
    if (!row) return fail(res);
    await query('DELETE FROM hang_join WHERE precheckin_id = $1 AND user_id = $2', [row.id, req.userId]);
    await renderOne(req, res, row.id);
  });

  router.put('/precheckins/:id/timeCheckIn', async (req, res) => {
    if (typeof req.body.checkInAt !== 'number') return fail(res);
    const rows = await query(`UPDATE hang_precheckin SET check_in_at = $3, updated_at = $4
      WHERE id = $2 AND owner_id = $1 AND enabled RETURNING id`,
    [req.userId, req.params.id, Math.floor(req.body.checkInAt), now()]);
    rows.length ? ok(res) : fail(res);
  });

  router.put('/precheckins/:id/privacy', async (req, res) => {
    const privacy = req.body.privacy;
    if (!privacy || !['PUBLIC', 'PRIVATE'].includes(privacy.type)) return fail(res);
    const rows = await query(`UPDATE hang_precheckin SET privacy_type = $3, updated_at = $4
      WHERE id = $2 AND owner_id = $1 AND enabled RETURNING id`, [req.userId, req.params.id, privacy.type, now()]);
    if (!rows.length) return fail(res);
    await setPrivacyUsers(req.params.id, privacy.type === 'PRIVATE' ? privacy.users : []);
    ok(res);
  });

  router.post('/precheckins/:id/comment', async (req, res) => {
    const row = await visible(req, req.params.id);
    const message = typeof req.body.message === 'string' ? req.body.message.trim() : '';
    if (!row || !message) return fail(res);
    const t = now();
    await query(`INSERT INTO hang_comment (id, precheckin_id, owner_id, message, created_at, updated_at)
      VALUES ($1, $2, $3, $4, $5, $5)`, [newId(), row.id, req.userId, message, t]);
    await renderOne(req, res, row.id);
  });

  router.get('/precheckins/:id/comments/list', async (req, res) => {
    const row = await visible(req, req.params.id);
    if (!row) return fail(res);
    const comments = await query('SELECT * FROM hang_comment WHERE precheckin_id = $1 ORDER BY created_at', [row.id]);
    const users = await loadUsers(comments.map(c => c.owner_id));
    ok(res, comments.map(c => commentJson(c, users)));
  });

  // Only the comment's own writer may delete it.
  router.delete('/precheckins/:id/comments/:commentId', async (req, res) => {
    const row = await visible(req, req.params.id);
    if (!row) return fail(res);
    const rows = await query('DELETE FROM hang_comment WHERE id = $1 AND precheckin_id = $2 AND owner_id = $3 RETURNING id',
      [req.params.commentId, row.id, req.userId]);
    if (!rows.length) return fail(res);
    await renderOne(req, res, row.id);
  });

  // Foursquare venues within NEARBY_RADIUS_M of lat/lng, nearest first; with "name", only those
  // whose name holds it (any case).
  router.get('/venues/foursquare/nearby', (req, res) => {
    const p = point(req);
    if (!p) return fail(res);
    const name = (req.query.name || '').toLowerCase();
    ok(res, venueData.venues
      .filter(v => v.name.toLowerCase().includes(name))
      .map(v => foursquareVenue(v, null, p.lat, p.lng))
      .filter(v => v.distance <= NEARBY_RADIUS_M)
      .sort((a, b) => a.distance - b.distance));
  });

  // Nearby Foursquare venues that have pre-check-ins, most pre-check-ins first.
  router.get('/venues/trending/nearby', async (req, res) => {
    const p = point(req);
    if (!p) return fail(res);
    const counts = new Map((await query(`SELECT foursquare_id, count(*) AS n FROM hang_precheckin
      WHERE enabled AND foursquare_id IS NOT NULL GROUP BY foursquare_id`)).map(r => [r.foursquare_id, Number(r.n)]));
    ok(res, venueData.venues
      .filter(v => counts.has(v.foursquareId))
      .map(v => Object.assign(foursquareVenue(v, null, p.lat, p.lng), { numberOfPreCheckIns: counts.get(v.foursquareId) }))
      .filter(v => v.distance <= NEARBY_RADIUS_M)
      .sort((a, b) => b.numberOfPreCheckIns - a.numberOfPreCheckIns || a.distance - b.distance));
  });

  router.get('/venues/foursquare/:foursquareId/photo', (req, res) => {
    const v = venueData.venues.find(x => x.foursquareId === req.params.foursquareId);
    if (!v) return fail(res);
    ok(res, compact({ photoUrl: v.photo ? `${baseUrl(req)}/photos/${v.photo}` : undefined }));
  });

  // The caller's own places, nearest first.
  router.get('/venues/custom/nearby', async (req, res) => {
    const p = point(req);
    if (!p) return fail(res);
    const places = await query('SELECT * FROM hang_custom_place WHERE owner_id = $1', [req.userId]);
    ok(res, places.map(x => customVenue(x, req, p.lat, p.lng)).sort((a, b) => a.distance - b.distance));
  });

  router.post('/venues/custom/store', async (req, res) => {
    const { name, lat, lng } = req.body;
    if (typeof name !== 'string' || !name.trim() || typeof lat !== 'number' || typeof lng !== 'number') return fail(res);
    const rows = await query(`INSERT INTO hang_custom_place (id, owner_id, name, lat, lng, created_at)
      VALUES ($1, $2, $3, $4, $5, $6) RETURNING *`, [newId(), req.userId, name.trim(), lat, lng, now()]);
    ok(res, customVenue(rows[0], req, lat, lng));
  });

  router.put('/venues/custom/:venueId', async (req, res) => {
    const name = typeof req.body.name === 'string' ? req.body.name.trim() : '';
    if (!name) return fail(res);
    const rows = await query('UPDATE hang_custom_place SET name = $3 WHERE id = $2 AND owner_id = $1 RETURNING *',
      [req.userId, req.params.venueId, name]);
    rows.length ? ok(res, customVenue(rows[0], req, rows[0].lat, rows[0].lng)) : fail(res);
  });

  // Multipart part "photo"; the file is kept in uploadDir and served at /uploads/<file>.
  const upload = multer({ storage: multer.diskStorage({
    destination: uploadDir,
    filename: (req, file, cb) => cb(null, `${req.params.venueId}-${Date.now()}${path.extname(file.originalname) || `.${file.mimetype.split('/')[1]}`}`),
  }) });
  router.post('/venues/custom/:venueId/uploadPhoto', upload.single('photo'), async (req, res) => {
    if (!req.file) return fail(res);
    const rows = await query('UPDATE hang_custom_place SET photo_file = $3 WHERE id = $2 AND owner_id = $1 RETURNING *',
      [req.userId, req.params.venueId, req.file.filename]);
    rows.length ? ok(res, customVenue(rows[0], req, rows[0].lat, rows[0].lng)) : fail(res);
  });

  return router;
}

module.exports = { createRouter };
