// Stands in for the cluster's secret agent: the local HTTP daemon that keeps secrets and hands out
// temporary credentials, called by the secret agent client (SecretAgentClientImpl through
// HttpRequestExecutor). Written from the requests that client sends; everything is kept in memory,
// but for a small Glue catalog read at start from a JSON file (--catalog, by default
// glue-catalog.json beside this file): databases, each with its tables in Glue's Table shape, each
// table with its partitions.
// GET requests carry their JSON in the `json` query parameter, POST and PUT in the body.
// Usage: node secret-agent.js --host 127.0.0.1 --port 9091 [--catalog glue-catalog.json]
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');

const arg = (name) => { const i = process.argv.indexOf(name); return i > 0 ? process.argv[i + 1] : undefined; };
const CREDENTIALS_LIFETIME_MS = 3600 * 1000;

const secrets = new Map();   // name -> secret as the client sent it, version set by the agent
const users = new Map();     // username -> user id
let metadataCredentials;     // the last credentials stored with metadataCredentials = true
const catalog = JSON.parse(fs.readFileSync(arg('--catalog') || require('path').join(__dirname, 'glue-catalog.json'), 'utf8'));

class Answer extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

function newCredentials() {
  return {
    awsAccessKeyId: 'ASIA' + crypto.randomBytes(8).toString('hex').toUpperCase(),
    awsSecretKey: crypto.randomBytes(20).toString('base64'),
    sessionToken: crypto.randomBytes(32).toString('base64'),
    expiration: new Date(Date.now() + CREDENTIALS_LIFETIME_MS).toISOString(),
  };
}

// Stores a secret under the next version number. An update must name the version held now.
function put(name, secret, isUpdate) {
  const held = secrets.get(name);
  if (isUpdate && held.version !== secret.version) {
    throw new Answer(409, `version of ${name} is ${held.version}, not ${secret.version}`);
  }
  const version = String(held ? Number(held.version) + 1 : 1);
  const bytes = Buffer.from(Array.isArray(secret.secretBytes) ? secret.secretBytes : []).toString('base64');
  secrets.set(name, { ...secret, name, version, secretBytes: bytes,
    accessUsers: secret.accessUsers || [], adminUsers: secret.adminUsers || [] });
  return version;
}

function handle(method, path, query) {
  let m;
  if (method === 'GET' && path === '/v1/ping') return {};
  if ((m = path.match(/^\/v1\/secrets\/([^/]+)$/))) {
    const name = decodeURIComponent(m[1]);
    if (method === 'GET') {
      const held = secrets.get(name);
      if (!held || (query.version != null && query.version !== held.version)) throw new Answer(404, `no secret ${name}`);
      return held;
    }
    if (!query.secret) throw new Answer(400, 'no secret in request');
    if (method === 'POST') return { version: put(name, query.secret, false) };
    if (method === 'PUT') {
      if (!secrets.has(name)) throw new Answer(404, `no secret ${name}`);
      put(name, query.secret, true);
      return {};
    }
  }
  if (method === 'POST' && (m = path.match(/^\/v1\/userCredentials\/([^/]+)$/))) {
    const username = decodeURIComponent(m[1]);
    if (!query.temporaryCredentials) throw new Answer(400, 'no temporaryCredentials in request');
    if (!users.has(username)) users.set(username, users.size + 1);
    if (query.metadataCredentials) metadataCredentials = query.temporaryCredentials;
    return { userId: users.get(username) };
  }
  if (method === 'GET' && path === '/v1/awsLakeFormation/getTemporaryCredentialsForMetadata') {
    if (!metadataCredentials) throw new Answer(404, 'no metadata credentials stored');
    return metadataCredentials;
  }
  if (method === 'GET' && /^\/v1\/awsLakeFormation\/getTemporaryCredentialsFor(Table|Partition)\//.test(path)) {
    return newCredentials();
  }
  // A table or partition of the catalog, all its columns authorized; anything else is not found.
  if (method === 'GET' && (m = path.match(/^\/v1\/awsLakeFormation\/getUnfiltered(Table|Partition)\/[^/]+\/[^/]+\/([^/]+)\/([^/]+)$/))) {
    const databaseName = decodeURIComponent(m[2]);
    const tableName = decodeURIComponent(m[3]);
    const database = catalog.databases.find((d) => d.name === databaseName);
    const found = database && database.tables.find((t) => t.name === tableName);
    if (!found) throw new Answer(404, `no table ${databaseName}.${tableName}`);
    const { partitions, ...table } = found;
    const authorizedColumns = [...table.storageDescriptor.columns, ...(table.partitionKeys || [])].map((c) => c.name);
    if (m[1] === 'Table') return { table, authorizedColumns, registeredWithLakeFormation: true };
    const values = JSON.stringify(query.partitionValues);
    const partition = (partitions || []).find((p) => JSON.stringify(p.values) === values);
    if (!partition) throw new Answer(404, `no partition ${values} of ${databaseName}.${tableName}`);
    return { partition: { databaseName, tableName, ...partition }, authorizedColumns, lakeFormationRegistered: true };
  }
  throw new Answer(404, `no route ${method} ${path}`);
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let status = 200;
    let text;
    try {
      const url = new URL(req.url, 'http://agent');
      const json = req.method === 'GET' || req.method === 'DELETE' ? url.searchParams.get('json') : body;
      let query = {};
      try { query = json ? JSON.parse(json) : {}; } catch (e) { throw new Answer(400, 'bad JSON: ' + e.message); }
      text = JSON.stringify(handle(req.method, url.pathname, query));
    } catch (e) {
      status = e.status || 500;
      text = e.message;
    }
    res.writeHead(status, { 'Content-Type': status === 200 ? 'application/json' : 'text/plain' });
    res.end(text);
  });
}).listen(Number(arg('--port') || 9091), arg('--host') || '127.0.0.1');
