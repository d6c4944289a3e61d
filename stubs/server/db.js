// Stand-in for the app's API server storage: its own tables in the same PostgreSQL database that
// parse-server uses (users and sessions stay parse-server's). Times are epoch seconds.
const { Pool } = require('pg');
const crypto = require('crypto');

const pool = new Pool({
  connectionString: process.env.DATABASE_URI || 'postgres://precheckin:precheckin@127.0.0.1:5432/precheckin',
});

const SCHEMA = `
CREATE TABLE IF NOT EXISTS hang_user (
  parse_user_id text PRIMARY KEY, name text, social_id text, social_type text, avatar text,
  email text, followed_app boolean NOT NULL DEFAULT false, lat double precision,
  lng double precision, located_at bigint, registered_at bigint);
CREATE TABLE IF NOT EXISTS hang_friendship (
  user_id text NOT NULL, friend_id text NOT NULL, PRIMARY KEY (user_id, friend_id));
CREATE TABLE IF NOT EXISTS hang_precheckin (
  id text PRIMARY KEY, owner_id text NOT NULL, venue jsonb NOT NULL, foursquare_id text,
  check_in_at bigint NOT NULL, optional_title text, privacy_type text NOT NULL,
  enabled boolean NOT NULL DEFAULT true, created_at bigint NOT NULL, updated_at bigint NOT NULL);
CREATE TABLE IF NOT EXISTS hang_privacy_user (
  precheckin_id text NOT NULL, user_id text NOT NULL, PRIMARY KEY (precheckin_id, user_id));
CREATE TABLE IF NOT EXISTS hang_join (
  precheckin_id text NOT NULL, user_id text NOT NULL, joined_at bigint NOT NULL,
  PRIMARY KEY (precheckin_id, user_id));
CREATE TABLE IF NOT EXISTS hang_view (
  precheckin_id text NOT NULL, user_id text NOT NULL, viewed_at bigint NOT NULL,
  PRIMARY KEY (precheckin_id, user_id));
CREATE TABLE IF NOT EXISTS hang_comment (
  id text PRIMARY KEY, precheckin_id text NOT NULL, owner_id text NOT NULL, message text NOT NULL,
  created_at bigint NOT NULL, updated_at bigint NOT NULL);
CREATE TABLE IF NOT EXISTS hang_custom_place (
  id text PRIMARY KEY, owner_id text NOT NULL, name text NOT NULL, lat double precision NOT NULL,
  lng double precision NOT NULL, photo_file text, created_at bigint NOT NULL);
`;

async function query(text, params) {
  return (await pool.query(text, params)).rows;
}

// Parse-style object id: 10 letters and digits.
function newId() {
  const chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789';
  return Array.from(crypto.randomBytes(10), b => chars[b % chars.length]).join('');
}

function now() {
  return Math.floor(Date.now() / 1000);
}

// Stores both directions of each friendship between app users.
async function addFriends(userId, friendIds) {
  for (const friendId of friendIds) {
    if (friendId === userId) continue;
    await query(`INSERT INTO hang_friendship (user_id, friend_id) VALUES ($1, $2), ($2, $1)
                 ON CONFLICT DO NOTHING`, [userId, friendId]);
  }
}

module.exports = { pool, query, newId, now, addFriends, init: () => pool.query(SCHEMA) };
